/*
 * Sends a saved exception report file to the reporting server as background work. enqueueWork
 * packs the file path, report type, flavor and timestamp into an intent and queues it with
 * JobIntentService. Later, onHandleWork runs only when the device is online and all four extras
 * are present. It builds a signed URL, reads the file through getStringFromFile under a shared
 * lock, and POSTs the text as JSON. The file is deleted when it is empty or unreadable, or after a
 * 204 or 4xx reply on build type 2; every other outcome leaves it on disk.
 */
package com.ixtenix.funnetworks.exceptions;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class ExceptionSenderService extends JobIntentService {

  /**
   * The reports server is the apps host that the grid chose or that a setting stored ("apps"), with
   * its scheme; before that, the fixed address.
   */
  private static String getReportingUrlBase(Context context) {
    // Only the presence of the key matters here; its stored value is never read by this method.
    if (context.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).contains("apps")) {
      return FunNetworks.getBaseUrl(context) + "/rest/data/report/client/v1/";
    }
    return FunNetworks.replaceApps2Maybe(ERROR_REPORTING_URL_BASE, FunNetworks.getBaseUrl(context), context);
  }

  private static final String TAG = ExceptionSenderService.class.getSimpleName();
  private static final String ERROR_REPORTING_URL_BASE = "https://apps.example/rest/data/report/client/v1/";
  public final static String FILE_PATH = "filePath";
  public final static String REPORT_TYPE = "reportType";
  public final static String TIME_STAMP = "timeStamp";
  public final static String FLAVOR = "flavor";
  /**
   * JobIntentService expects the same job id on every enqueue for this service class, so this
   * value must not vary between calls.
   */
  private static final int JOB_ID = 648966;

  /**
   * No component is set on the intent; the class argument passed to JobIntentService.enqueueWork
   * routes it, and the work runs later in onHandleWork on a background thread.
   */
  public static void enqueueWork(final String filePath,
                                 final String reportType,
                                 final String flavor,
                                 final long timeStamp,
                                 final Context context) {
    Logger.debug(TAG, "Starting sender service");
    Intent intent = new Intent();
    intent.putExtra(FILE_PATH, filePath);
    intent.putExtra(REPORT_TYPE, reportType);
    intent.putExtra(FLAVOR, flavor);
    intent.putExtra(TIME_STAMP, timeStamp);
    enqueueWork(context, ExceptionSenderService.class, JOB_ID, intent);
  }

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    // When offline, nothing is sent and the file stays on disk; no retry is scheduled from here.
    boolean isOnline = Util.isOnline(getApplicationContext());
    if (isOnline) {
      // A single missing extra ends the job after a warning, and the file is left in place.
      for (String name : Arrays.asList(FILE_PATH, REPORT_TYPE, TIME_STAMP, FLAVOR)) {
        if (!intent.hasExtra(name)) {
          Logger.warning(TAG, "Missing '%s' extra in intent. Unable to send exception report", name);
          return;
        }
      }
      String filePath = intent.getStringExtra(FILE_PATH);
      String reportType = intent.getStringExtra(REPORT_TYPE);
      String flavor = intent.getStringExtra(FLAVOR);
      // The -1 fallback cannot apply, because the loop above already confirmed that the extra
      // exists.
      long timeStamp = intent.getLongExtra(TIME_STAMP, -1);
      String deviceId = Util.loadLocalUID(getApplicationContext(), false);
      try {
        Logger.info(TAG, "Start sending exception report of type '%s'...", reportType);
        // The raw signature is passed through Util.sha1 before it is placed in the s query
        // parameter.
        String signature = Signature.getSignature(SignatureType.EXCEPTION, deviceId, timeStamp, getApplicationContext());
        signature = Util.sha1(signature);
        String platform = "Android";
        // Examples: flavor "baidu_cn" gives "Android-baidu"; "google", "gplay" or "obb" give plain
        // "Android"; "amazon" gives "Android-amazon". The contains checks run first, so they win
        // over the exact-match list.
        if (flavor.contains("baidu")) {
          platform += "-baidu";
        } else if (flavor.contains("360")) {
          platform += "-360";
        } else if (!flavor.equals("google") && !flavor.equals("gplay") && !flavor.equals("obb")) {
          platform += "-" + flavor;
        }
        // For reportType "non_fatal" and flavor "gplay", this yields base +
        // "non_fatal/Android/?s=<sig>&ts=<ts>&uid=<id>".
        String targetUrl = getReportingUrlBase(getApplicationContext()) + reportType + "/" + platform + "/?s=" + signature + "&ts=" + timeStamp + "&uid=" + deviceId;
        Logger.debug(TAG, "Sending exception report to url: '%s'", targetUrl);
        String jsonData = getStringFromFile(filePath);
        // A null result means the read failed. Deleting the file in both cases keeps a broken or
        // empty report from being retried.
        if (jsonData == null || jsonData.length() < 1) {
          TopExceptionHandler.deleteExceptionFile(filePath);
          return;
        }
        Logger.debug(TAG, "Sending exception report payload: %s", jsonData);
        Map<String, String> requestHeaders = new TreeMap<>();
        requestHeaders.put("Content-Type", "application/json");
        MyHttpResponse httpRes = RESTClient.getResponse(targetUrl, jsonData, RESTClient.RequestType.POST, FunNetworks.getUserAgent(), new StringBuilder(), null, requestHeaders);
        int statusCode = httpRes.getResponseCode();
        // Only the status code is used; the connection is closed before the code is examined.
        httpRes.closeConnection();

        switch (statusCode) {
          case 204:
            Logger.info(TAG, "Successfully sent exception report");
            // On success, the file is deleted only on build type 2; other build types keep it.
            if (AppConfig.getO7BuildType() == 2) {
              TopExceptionHandler.deleteExceptionFile(filePath);
            }

            break;
          default:
            Logger.warning(TAG, "Problem sending exception report statusCode: '%s'", statusCode);
            // A 4xx reply counts as a rejected request and is deleted on build type 2. A 5xx
            // reply, or any other code such as 200, keeps the file.
            if (statusCode >= 400 && statusCode < 500) {
              Logger.error(TAG, "Wrong status code. Possible solution - check signature magic (file 'assets/signature.json')");
              if (AppConfig.getO7BuildType() == 2) {
                TopExceptionHandler.deleteExceptionFile(filePath);
              }
            }
        }
      } catch (Exception e) {
        Logger.error(TAG, "Unknown exception occurred while sending exception report to BE", e);
      }
    } else {
      Logger.info(TAG, "No internet connection. Skipping sending exception report");
    }
  }

  /**
   * Returns the whole file with each line followed by "\n", so "\r\n" endings become "\n" and a
   * one-line file still ends with a newline. Returns null when opening or reading throws
   * IOException, including when the file does not exist.
   */
  public static String getStringFromFile(String filePath) {
    File fl = new File(filePath);

    BufferedReader reader = null;

    RandomAccessFile file = null;
    FileLock fileLock = null;
    String text = null;

    try {
      StringBuilder strBuilder = new StringBuilder();
      file = new RandomAccessFile(fl, "r");
      FileChannel channel = file.getChannel();
      // A shared lock over the full range needs only a readable channel, which "r" provides. It
      // blocks while another process holds an exclusive lock on the file.
      fileLock = channel.lock(0, Long.MAX_VALUE, true);
      // The text is read through a second reader on the same path while the channel's lock is
      // held.
      reader = new BufferedReader(new FileReader(fl));
      String line;
      while ((line = reader.readLine()) != null) {
        strBuilder.append(line).append("\n");
      }

      text = strBuilder.toString();
    } catch (IOException e) {
      Logger.warning(TAG, "Unable to read file: '%s'", filePath, e);
    } finally {

      // The lock is released first. Each close has its own try, so one failing close does not skip
      // the others.
      if (fileLock != null) {
        try {
          fileLock.release();
        } catch (IOException e) {
          Logger.warning(TAG, "Unable to release lock", e);
        }
      }

      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          Logger.warning(TAG, "Unable to close reader", e);
        }
      }

      if (file != null) {
        try {
          file.close();
        } catch (IOException e) {
          Logger.warning(TAG, "Unable to close file", e);
        }
      }
    }

    return text;
  }
}
