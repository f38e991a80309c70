/*
 * Static helpers for the ad code: MD5 and SHA-1 hex digests, reading a UTF-8 stream into text, and
 * reading the first line of a named data file under a per-name lock. It also picks a periodic ad
 * response when it is newer than the grid response, and has a deprecated check that reports an
 * interstitial as failed when no new activity starts within a configured wait.
 */
package com.ixtenix.ads.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7ShowFailStatus;
import com.ixtenix.ads.models.GridAdShowTimeoutPayload;
import com.ixtenix.ads.utils.lifecycle.ActivityCallbacks;
import com.ixtenix.funnetworks.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Util {

  private static final String TAG = Logger.createTag(Util.class);

  /**
   * One lock per data file name, created on first use and kept for the life of the process.
   */
  private final static Map<String, Lock> dataFileLocks = new HashMap<String, Lock>();

  /**
   * Returns 32 lowercase hex characters; any failure, including a null input, becomes a
   * RuntimeException without a cause.
   */
  public static String getMd5(final String s) {
    try {
      // Create MD5 Hash
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.reset();
      digest.update(s.getBytes("UTF-8"));
      byte[] messageDigest = digest.digest();

      // Create Hex String
      StringBuffer sigHex = new StringBuffer();
      for (int i = 0; i < messageDigest.length; i++) {
        // 0xFF & turns the signed byte into 0..255, so -1 gives ff; a byte such as 0x0A gives a
        // single digit and gets a leading zero, 0a.
        String tmpHex = Integer.toHexString(0xFF & messageDigest[i]);
        if (tmpHex.length() == 1) {
          sigHex.append('0');
        }
        sigHex.append(tmpHex);
      }
      return sigHex.toString();

    } catch (Exception e) {
      throw new RuntimeException();
    }
  }

  /**
   * Lines are rejoined with '\n', so CRLF endings become LF and the result ends with a newline
   * even when the stream did not; closing the reader also closes the stream.
   */
  public static String textStreamAsString(InputStream is) throws IOException {
    StringBuilder source = new StringBuilder();
    BufferedReader reader = null;

    try {
      reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

      String line;
      while ((line = reader.readLine()) != null) {
        source.append(line).append('\n');
      }
    } catch (UnsupportedEncodingException e) {
      throw new IOException(e);
    } finally {
      if (reader != null) {
        reader.close();
      }
    }

    return source.toString();
  }

  /**
   * Returns an empty string instead of throwing, for example on null text.
   */
  public static String SHA1(String text) {
    String result = "";
    try {
      result = SHA1(text.getBytes("UTF-8"));
    } catch (Exception ex) {
      // Ignore it
    }
    return result;
  }

  public static String SHA1(byte[] content) {
    String result = "";
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      byte[] sha1hash = md.digest(content);
      result = convToHex(sha1hash);
    } catch (Exception ex) {
      // Ignore it
    }
    return result;
  }

  public static String convToHex(byte[] data) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < data.length; i++) {
      // Each byte yields two characters, high nibble first, because the loop body runs twice as
      // twoHalves goes 0 then 1; e.g. 0xA3 gives 'a' then '3'. The & 0x0F drops the sign bits that
      // remain after the byte is promoted to int.
      int halfByte = (data[i] >>> 4) & 0x0F;
      int twoHalves = 0;
      do {
        if ((0 <= halfByte) && (halfByte <= 9)) {
          buf.append((char) ('0' + halfByte));
        } else {
          buf.append((char) ('a' + (halfByte - 10)));
        }
        halfByte = data[i] & 0x0F;
      } while (twoHalves++ < 1);
    }
    return buf.toString();
  }

  /**
   * Synchronizing on the map makes concurrent first calls for one name get the same lock.
   */
  private static Lock initLock(final String dataFileDir) {
    Lock lock;
    synchronized (dataFileLocks) {
      lock = dataFileLocks.get(dataFileDir);
      if (lock == null) {
        lock = new ReentrantLock();
        dataFileLocks.put(dataFileDir, lock);
      }
    }

    return lock;
  }

  public static String retrieveData(Context ctx, String dataFileName) throws IOException {
    // The lock key is the name without the .data suffix; only the first line is read, and a
    // missing file gives null.
    File dataReadFile = new File(ctx.getFilesDir(), dataFileName + ".data");
    String s = null;

    Lock lock = initLock(dataFileName);
    lock.lock();

    try {
      BufferedReader b = new BufferedReader(new FileReader(dataReadFile));
      try {
        s = b.readLine();
      } finally {
        b.close();
      }
    } catch (FileNotFoundException ignored) {
    } finally {
      lock.unlock();
    }

    return s;
  }

  /**
   * Returns the periodic response parsed as clazz only when it was modified after the grid
   * response; otherwise, or when parsing throws IOException, returns null.
   */
  public static <T> T usePeriodicAdsOverGridAds(final Context applicationContext, Class<T> clazz) {
    T result = null;

    long gridLastModified =
        com.ixtenix.funnetworks.util.Util.lastModifiedData(applicationContext, "jsonResponse");
    Logger.debug(TAG, "gridLastModified = %s", gridLastModified);

    long periodicLastModified = com.ixtenix.funnetworks.util.Util.lastModifiedData(
        applicationContext, "periodicAdResponse");
    Logger.debug(TAG, "periodicLastModified = %s", periodicLastModified);

    if (periodicLastModified > gridLastModified) {
      try {
        result =
            com.ixtenix.funnetworks.util.Util.JSONToObj(applicationContext, "periodicAdResponse",
                clazz);
      } catch (IOException e) {
        // Ignore it
      }
    }

    return result;
  }

  /**
   * Getter for time in seconds for checking if an ad was shown
   */
  private static int timeToWaitForAdToShowSeconds(Context context) {
    int timeToWaitForAdToShowS = 3; // default value
    try {
      GridAdShowTimeoutPayload glcp = com.ixtenix.funnetworks.util.Util
          .JSONToObj(context, "jsonResponse", GridAdShowTimeoutPayload.class);
      // The 3-second default is kept unless the grid response holds a positive value; parse errors
      // are logged and also keep the default.
      if (glcp != null && glcp.ad != null && glcp.ad.timeToWaitForAdToShowSeconds > 0) {
        timeToWaitForAdToShowS = glcp.ad.timeToWaitForAdToShowSeconds;
      }
    } catch (Exception e) {
      Logger.error(TAG, "An error occured when getting the value of timeToWaitForAdToShowSeconds",
          e);
    }
    return timeToWaitForAdToShowS;
  }

  @Deprecated
  public static void checkIfInterstitialWillBeShown(final Activity activity,
      final BaseAdapter adapter) {
    if (adapter == null) {
      return;
    }
    final int timeToWaitS = timeToWaitForAdToShowSeconds(activity);
    Logger.debug(TAG, "Checking if %s %s, was shown in %s seconds.", adapter.getAdType(),
        adapter.getName(), timeToWaitS);
    final ActivityCallbacks activityCallbacks = ActivityCallbacks.create();
    ActivityCallbacks.register(activity, activityCallbacks);
    // The Handler runs the check on the looper of the calling thread after timeToWaitS * 1000 ms,
    // e.g. 3000 ms by default.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Whether a new activity started during the wait decides the outcome; the callbacks are
        // removed in either case.
        ActivityCallbacks.unregister(activity, activityCallbacks);
        boolean isAdShown = activityCallbacks.isNewActivityStarted();

        if (Logger.isDebugEnabled()) {
          Logger.debug(TAG, "%s %s was shown: %s", adapter.getAdType(), adapter.getName(), isAdShown);
        }
        // A missing new activity after the wait counts as a show failure; the failure is reported on
        // the UI thread.
        if (!isAdShown) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              adapter.setShowFailStatus(O7ShowFailStatus.TIMEOUT);
              adapter.onAdShowFail();
            }
          });
        }
      }
    }, timeToWaitS * 1000L);
  }

}
