/*
 * Turns caught, non-fatal throwables into saved error reports and asks TopExceptionHandler to send
 * them. The context and the handler are held only through weak references set by the two setters.
 * Posting silently does nothing if either was never set or has been garbage collected. The public
 * overload builds the report text, saves it as an ErrorObject, and then the private overload
 * starts the sending service for the stored error file when settings allow.
 */
package com.ixtenix.funnetworks.exceptions;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.AppConfig;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class NonFatalReporting {

  /**
   * Because the reference is weak, the context can be collected; getContext then returns null and
   * posting stops.
   */
  private static WeakReference<Context> mContext;

  private static Context getContext() {
    return mContext != null ? mContext.get() : null;
  }

  public static void setContext(Context context) {
    mContext = new WeakReference<>(context);
  }

  private static WeakReference<TopExceptionHandler> mTopExceptionHandler;

  private static TopExceptionHandler getTopExceptionHandler() {
    return mTopExceptionHandler != null ? mTopExceptionHandler.get() : null;
  }

  public static void setTopExceptionHandler(TopExceptionHandler topExceptionHandler) {
    mTopExceptionHandler = new WeakReference<>(topExceptionHandler);
  }

  public static void postNonFatalException(Throwable throwable) {
    postNonFatalException(throwable, null);
  }

  /**
   * Example: extras {"screen": "menu"} produce "screen: menu,\n" and a blank line, followed by the
   * stack trace. With several entries, their order follows HashMap iteration.
   */
  public static void postNonFatalException(Throwable throwable, HashMap<String, String> extraStackTrace) {
    TopExceptionHandler topExceptionHandler = getTopExceptionHandler();
    Context context = getContext();

    if (topExceptionHandler == null || context == null) return;

    StringBuilder stringBuilder = new StringBuilder();
    if (extraStackTrace != null) {
      for (Map.Entry<String, String> extraStackTraceEntry : extraStackTrace.entrySet()) {
        stringBuilder.append(extraStackTraceEntry.getKey())
                     .append(": ")
                     .append(extraStackTraceEntry.getValue())
                     .append(",\n");
      }
      stringBuilder.append("\n");
    }

    stringBuilder.append(topExceptionHandler.getStackTraceAsString(true, throwable));

    // Splitting on "\n" or "\r\n" stores one array element per line; the blank separator line
    // becomes an empty element.
    ErrorObject errorObject = new ErrorObject(context, stringBuilder.toString().split("\\r?\\n"), topExceptionHandler.appId, topExceptionHandler.pid);
    topExceptionHandler.saveErrorObject(errorObject);

    // The timestamp of the object just saved is passed on, so the send is signed with that same
    // value.
    postNonFatalException(errorObject.ts);
  }

  private static void postNonFatalException(long ts) {

    Context context = getContext();
    if (context == null) {
      return;
    }

    SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    // The flag is stored as a string. A missing key counts as enabled, and any value other than
    // "true" disables sending unless the build type is 1 or lower.
    boolean nfterEnabled = settings.getString("nFTE", "true").equals("true");

    if (nfterEnabled || AppConfig.getO7BuildType() <= 1) {
      TopExceptionHandler topExceptionHandler = getTopExceptionHandler();
      if (topExceptionHandler != null) {
        // The path points at TopExceptionHandler's error object file in the app files directory,
        // sent with report type "non_fatal".
        topExceptionHandler.startSendingService(context.getFilesDir().getAbsolutePath() + "/" + TopExceptionHandler.ERROR_OBJECT_FILE_PATH, ts, "non_fatal");
      }
    }
  }

}
