/*
 * Installs itself as the process-wide default uncaught-exception handler, records each crash or
 * ANR, and lets the user mail the logs. On a crash it builds an ErrorObject, saves it as JSON in
 * internal storage, queues ExceptionSenderService with that file's path, and writes a timestamped
 * plain-text trace to external storage. It then hands the throwable to the handler it replaced.
 * Later, checkAndShowStackTrace reads that text file into a dialog whose Send button runs
 * continueSendingError and sendLogs, which copy and zip logs and preferences for
 * ActionUtils.sendEmailWithFileAttachments. The activity field must be set through
 * checkAndShowStackTrace before the dialog or mailing paths run, because they use it for UI, the
 * package name and stored data.
 */
package com.ixtenix.funnetworks.exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.util.FileCopyUtils;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Name of the JSON error-object file under the internal files directory;
     * getErrorObjectFilePath joins it to that directory, and the same path goes to the sending
     * service.
     */
    static final String ERROR_OBJECT_FILE_PATH = "exception.errorObject";
    static final String REPORT_TYPE_NON_FATAL_EXCEPTION = "non_fatal";
    public static final String TAG = TopExceptionHandler.class.getName();
    /**
     * Base names for the text traces; the constructor turns them into full paths such as
     * "<external files dir>/O7stacktrace.txt".
     */
    private static final String STACKTRACE_FILE = "O7stacktrace";
    private static final String ANR_TRACE_FILE = "O7traces";
    private static final String ENGINE_LOG_FILE = "O7AppLog";
    private static final String ANDROID_LOG_FILE = "o7logger";
    /**
     * Resolves to "starlite_global.preferences"; continueSendingError matches it as a substring of
     * file names in the external files directory.
     */
    private static final String STARLITE_PREFERENCES = "starlite_global" + ".preferences";

    private static final String REPORT_TYPE_EXCEPTION = "exception";
    private static final String REPORT_TYPE_ANR = "anr";

    protected final Context context;

    /**
     * Set only by checkAndShowStackTrace and later used by the dialog, the toast, sendLogs,
     * getNativeLogsPaths and getPreferencesPaths, so those paths need it set first.
     */
    protected Activity activity = null;
    /**
     * The handler that was the default before this one; uncaughtException always forwards to it
     * after reporting.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    private final String pathToStackTraceFile;
    private final String pathToAnrTraceFile;

    private final OnTopExceptionCallback onTopExceptionCallback;

    private String predefinedMail;

    /**
     * Both values are copied into every ErrorObject this handler builds; they stay null until
     * their setters are called.
     */
    String appId = null;
    String pid = null;

    public TopExceptionHandler(final OnTopExceptionCallback onTopExceptionCallback, final Context ctx) {
        this.context = ctx;
        this.onTopExceptionCallback = onTopExceptionCallback;
        // Paths are fixed at construction. If the external files directory is missing,
        // getPathToApplicationDir yields "", so these become the relative names "O7stacktrace.txt"
        // and "O7traces.txt".
        this.pathToStackTraceFile = getPathToApplicationDir() + STACKTRACE_FILE + ".txt";
        this.pathToAnrTraceFile = getPathToApplicationDir() + ANR_TRACE_FILE + ".txt";

        // Captures the previous default before replacing it, so the chain to it in
        // uncaughtException stays intact.
        if (defaultExceptionHandler == null) {
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable exception) {
        try {
            // Internal log
            Logger.error(TAG, exception.getMessage(), exception);
            ThrowableExtension.printStackTrace(exception);

            // Handle exception
            handleException(exception);
        } catch (Throwable throwable) {
            Logger.error(TAG, "Unable to report exception", throwable);
        } finally {
            // Runs in finally, so the replaced handler still receives the throwable even when
            // logging or reporting throws.
            defaultExceptionHandler.uncaughtException(thread, exception);
        }
    }

    public void handleException(final Throwable exception) {
        // Reporting switches are read as strings from the "prefs" shared preferences; a missing
        // key counts as "true", so reporting is on unless a value other than "true" is stored.
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String sendAnr = prefs.getString("aNRE", "true");
        String sendError = prefs.getString("eE", "true");
        // The callback runs before any file is written, for both ANR and ordinary throwables.
        onTopExceptionCallback.safelyCloseAndFinish();
        if (isAnrException(exception)) {
            // An ANR is reported when the aNRE switch is on or the build type is 1 or lower; its
            // trace is a dump of all threads rather than the throwable's own stack.
            if (Boolean.parseBoolean(sendAnr) || AppConfig.getO7BuildType() <= 1) {
                writeStackTraceToFileAndSendIt(exception, pathToAnrTraceFile, getStackTraceAsString(false, exception));
            }
        } else {
            // Any other throwable goes to the stack-trace file when the eE switch is on or the
            // build type is 1 or lower.
            if (Boolean.parseBoolean(sendError) || AppConfig.getO7BuildType() <= 1) {
                writeStackTraceToFileAndSendIt(exception, pathToStackTraceFile, getStackTraceAsString(true, exception));
            }
        }

    }

    /**
     * Entry for a caller that already has trace text; with a null throwable isAnrException is
     * false, so it is filed and queued as an ordinary exception.
     */
    public void writeStackTraceToFileAndSendIt(final String stackTrace) {
        this.writeStackTraceToFileAndSendIt(null, this.pathToStackTraceFile, stackTrace);
    }

    private void writeStackTraceToFileAndSendIt(final Throwable exception, final String path, final String stackTrace) {
        // The trace is split on "\n" or "\r\n", so the error object stores one array entry per
        // line.
        ErrorObject errorObject = new ErrorObject(context, stackTrace.split("\\r?\\n"), appId, pid);
        // The JSON file is saved before the service is queued, so the service receives a path
        // whose content is already written.
        saveErrorObject(errorObject);

        startSendingService(getErrorObjectFilePath(), errorObject.ts, isAnrException(exception) ? REPORT_TYPE_ANR : REPORT_TYPE_EXCEPTION);

        // The text file starts with a "Timestamp" header and a blank line, and
        // checkAndShowStackTrace shows it as written; each write replaces the previous file.
        String stringToSave = "Timestamp\t: " + new Date() + "\n\n" + stackTrace;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            fos.write(stringToSave.getBytes());
            fos.flush();

        } catch (Exception e) {
            Logger.warning(TAG, "Unable to write stacktrace to file", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Unable to close stream", e);
                }
            }
        }
    }

    void startSendingService(final String filePath, long timeStamp, final String reportType) {
        ExceptionSenderService.enqueueWork(filePath, reportType, AppConfig.BUILD_VENDOR, timeStamp, context);
    }

    /**
     * With isStackTrace true it prints the throwable's own trace. With false it lists every live
     * thread as "Thread: name" followed by one tab-indented line per frame, the form used for ANR
     * reports.
     */
    String getStackTraceAsString(boolean isStackTrace, final Throwable exception) {
        StringWriter sw = new StringWriter();
        if (isStackTrace) {
            ThrowableExtension.printStackTrace(exception, new PrintWriter(sw));
        } else {
            Map<Thread, StackTraceElement[]> threadsMap = Thread.getAllStackTraces();

            for (Map.Entry<Thread, StackTraceElement[]> entry : threadsMap.entrySet()) {
                sw.append("Thread: ").append(entry.getKey().getName()).append("\n");

                for (StackTraceElement el : entry.getValue()) {
                    sw.append("\t").append(el.toString()).append("\n");
                }
            }
        }
        return sw.toString();
    }

    /**
     * Shorthand for the version without trace text, in which case the mail body holds only the
     * device details.
     */
    public void continueSendingError(boolean questionAnswer) {
        this.continueSendingError(questionAnswer, null);
    }

    /**
     * A true answer gathers logs and mails them; a false answer only shows a toast on the stored
     * activity.
     */
    public void continueSendingError(boolean questionAnswer, String stackTrace) {
        if (questionAnswer) {
            File externalDir = new File(context.getExternalFilesDir(null).getAbsolutePath());

            String[] logsPathArray = null;

            File[] logsFileArray = externalDir.listFiles();
            if (logsFileArray != null && logsFileArray.length > 0) {
                // Sorts newest first, so the three-entry cap below keeps the most recently
                // modified matches.
                Arrays.sort(logsFileArray, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());

                    }
                });

                List<String> logsPathList = new ArrayList<>();
                for (File file : logsFileArray) {
                    // Only names containing "O7AppLog" or "starlite_global.preferences" are kept.
                    // For example, with five such files only the three newest reach sendLogs.
                    if (file.getName().contains(ENGINE_LOG_FILE)) {
                        logsPathList.add(file.getAbsolutePath());
                    }
                    if (file.getName().contains(STARLITE_PREFERENCES)) {
                        logsPathList.add(file.getAbsolutePath());
                    }
                }

                if (logsPathList.size() > 3) {
                    logsPathList = logsPathList.subList(0, 3);
                }

                logsPathArray = logsPathList.toArray(new String[logsPathList.size()]);
            }
            String messageBody = Util.getVersionName(activity);

            // Subject is "Error report: <app name> - <version name>"; when trace text is given, it
            // is appended to the device details under a "Stack Trace:" heading.
            this.sendLogs(this.predefinedMail, "Error report: " + getApplicationName(activity) + " - " + messageBody, stackTrace != null ? getDeviceDetails(context) + "\n\n\nStack Trace:\n" + stackTrace : getDeviceDetails(context), logsPathArray, 0);
        } else {
            Toast.makeText(activity, "No permission to send logs!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method will check if stack trace exists and will show it in a dialog.
     */

    public void checkAndShowStackTrace(final Activity activity) {
        // A null argument keeps any activity stored earlier instead of clearing it.
        if (activity != null) {
            this.activity = activity;
        }

        // For build type 2 the stack trace is not read from the file.
        if (AppConfig.getO7BuildType() == 2) {
            return;
        }

        // The stack-trace file takes precedence; the ANR file is shown only when no stack-trace
        // file exists.
        File stackTraceFile = new File(this.pathToStackTraceFile);
        if (!stackTraceFile.exists()) {
            stackTraceFile = new File(this.pathToAnrTraceFile);
            if (!stackTraceFile.exists()) {
                return;
            }
        }

        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new FileReader(stackTraceFile));
            String line = null;
            final StringBuffer report = new StringBuffer();


            while ((line = bufferedReader.readLine()) != null) {
                report.append(line).append("\n");
            }

            // Without an activity the file is still read, but nothing is shown.
            if (activity != null) {
                showStackTraceDialog(report);
            }
            bufferedReader.close();
        } catch (Exception e) {
            // Any read or dialog error is only logged, leaving both trace files in place.
            Logger.error("==889==", "", e);
        }
    }

    private void showStackTraceDialog(final StringBuffer report) {
        TextView textView = new TextView(activity);
        textView.setTextSize(10);
        textView.setPadding(10, 10, 10, 10);
        // Scrolling in both directions lets long trace lines stay unwrapped in the small-text
        // view.
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        textView.setHorizontallyScrolling(true);
        textView.setVerticalScrollBarEnabled(true);
        textView.setText(report.toString());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog.setView(textView);
        alertDialog.setCancelable(true);

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        };

        alertDialog.setOnCancelListener(onCancelListener);
        alertDialog.setPositiveButton("Send log", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Send passes the displayed text as the trace, so the mail body gets the device
                // details followed by the file's contents.
                continueSendingError(true, report.toString());
                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("Delete log", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Delete removes both the stack-trace and ANR files, whichever one was shown.
                deleteStackTraceFile(REPORT_TYPE_EXCEPTION);
                deleteStackTraceFile(REPORT_TYPE_ANR);
                dialog.dismiss();
            }
        });

        // Keep leaves the files in place, so the next call to checkAndShowStackTrace shows the
        // dialog again.
        alertDialog.setNeutralButton("Keep log", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Copies the available logs, zips them together with the preferences and sends them by email with
     * {@link ActionUtils#sendEmailWithFileAttachments(Activity, String, String, String, String[], int)}.
     *
     * @param requestCode send email request code
     */
    public void sendLogs(final String recipientEmail, final String subject, final String message, final String[] logPaths, int requestCode) {
        String[] array;
        String[] arrayPrefs;

        Logger.debug(TAG, "#Logs: Sending logs");
        List<String> arrayList = new ArrayList<>();
        List<String> arrayListPrefs = new ArrayList<>();

        // Native and trace logs go first, then the caller's paths; addLogToListIfExists drops
        // missing files and duplicates and expands directories one level.
        addLogToListIfExists(arrayList, getNativeLogsPaths());
        addLogToListIfExists(arrayList, logPaths);
        addLogToListIfExists(arrayListPrefs, getPreferencesPaths());

        // The "sendLogs" folder is deleted and recreated each time, so copies and zips from
        // earlier sends never reach a new mail.
        File logDir = new File(Util.getExternalFilesDir(context).getAbsolutePath() + File.separator + "sendLogs");
        Util.deleteRecursive(logDir);
        //noinspection ResultOfMethodCallIgnored
        logDir.mkdirs();

        ListIterator<String> listIterator = arrayList.listIterator();
        while (listIterator.hasNext()) {
            final String attachment = listIterator.next();
            final File fileToAttach = new File(attachment);
            final File fileCopyDestination = new File(logDir, fileToAttach.getName());
            try {
                // Each log is copied into sendLogs and its list entry is swapped for the copy's
                // path. A failed copy removes the entry, so only copies that succeeded are zipped
                // or attached.
                FileCopyUtils.copy(fileToAttach, fileCopyDestination);
                final String filePath = fileCopyDestination.getAbsolutePath();
                listIterator.set(filePath);
                Logger.verbose(TAG, "#Logs: Attaching file: %s", filePath);
            } catch (IOException e) {
                listIterator.remove();
                Logger.warning(TAG, "#Logs: Couldn't copy file '%s' to file '%s", fileToAttach, fileCopyDestination, e);
            }

        }

        array = arrayList.toArray((new String[0]));

        String zipFile = logDir.getAbsolutePath() + File.separator + "logs" + ".zip";
        List<String> zipFileList = new ArrayList<>();

        // Copied logs become logs.zip. Preferences are zipped from their original paths into
        // shared_prefs.zip without being copied first.
        boolean isZipped = Util.zipFiles(array, zipFile);

        if (isZipped) {
            zipFileList.add(zipFile);
        }

        arrayPrefs = arrayListPrefs.toArray(new String[0]);
        String zipFilePref = logDir.getAbsolutePath() + File.separator + "shared_prefs" + ".zip";

        boolean isZippedPref = Util.zipFiles(arrayPrefs, zipFilePref);

        if (isZippedPref) {
            zipFileList.add(zipFilePref);
        }

        // If neither zip was made, the copied log files are attached one by one instead;
        // preferences are then left out.
        if (zipFileList.isEmpty()) {
            zipFileList.addAll(arrayList);
        }
        final String[] zipFileArray = zipFileList.toArray(new String[0]);

        ActionUtils.sendEmailWithFileAttachments(activity, recipientEmail, subject, message, zipFileArray, requestCode);
    }

    private void addLogToListIfExists(List<String> arrayList, String[] arrayLogPaths) {
        if (arrayLogPaths != null && arrayLogPaths.length > 0) {
            for (int i = 0; i < arrayLogPaths.length; i++) {
                String logPath = arrayLogPaths[i];
                File file = new File(logPath);
                // The duplicate check compares the given path only, so files found inside a
                // directory are not checked against the list.
                if (arrayList.contains(logPath) || !file.exists()) {
                    Logger.debug(TAG, "#Logs: No log file found or already in the list: %s", logPath);
                } else {
                    if (file.isDirectory()) {
                        for (final File f : file.listFiles()) {
                            arrayList.add(f.getAbsolutePath());
                        }
                    } else {
                        arrayList.add(logPath);
                    }
                }
            }
        }
    }

    /**
     * Returns the newest "o7logger" file, both trace files and grid.json. It also writes grid.json
     * from stored data under "jsonResponseUnity" first, so the current copy is attached. Existence
     * is not checked here; addLogToListIfExists drops missing entries.
     */
    private String[] getNativeLogsPaths() {
        final String gridFileName = "grid.json";
        File o7Java = getLog(ANDROID_LOG_FILE);
        File o7stacktrace = new File(this.pathToStackTraceFile);
        File o7ANR = new File(this.pathToAnrTraceFile);
        File gridFile = new File(getPathToApplicationDir(), gridFileName);
        String gridFileAbsolutePath = gridFile.getAbsolutePath();
        try {
            //noinspection ResultOfMethodCallIgnored
            gridFile.getParentFile().mkdirs();
            String gridContent = Util.retrieveData(this.activity, "jsonResponseUnity");
            // A failure here, including one in reading the stored data, is only logged, and the
            // path is still returned.
            FileCopyUtils.copy(gridContent, new FileWriter(gridFile));
            Logger.verbose(TAG, "#Logs: Grid data written to file: %s", gridFileAbsolutePath);
        } catch (Exception e) {
            Logger.warning(TAG, "#Logs: Couldn't copy grid data to file", e);
        }
        return new String[]{o7Java.getAbsolutePath(), o7stacktrace.getAbsolutePath(), o7ANR.getAbsolutePath(), gridFileAbsolutePath};
    }

    private String[] getPreferencesPaths() {
        List<String> list = new ArrayList<String>();

        // The app's shared_prefs folder is listed as one entry; addLogToListIfExists later expands
        // it into its files.
        File sharedPrefsFolder = new File("/data/data/" + activity.getPackageName() + "/shared_prefs/");
        list.add(sharedPrefsFolder.getAbsolutePath());

        File externalFilesDir = new File(getPathToApplicationDir());
        // When the external files directory is missing or is a plain file, only the shared_prefs
        // folder is returned.
        if (!externalFilesDir.exists() || externalFilesDir.isFile()) {
            return list.toArray(new String[0]);
        }
        File[] preferencesFileArray = externalFilesDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".preferences");
            }
        });

        for (int i = 0; i < preferencesFileArray.length; i++) {
            list.add(preferencesFileArray[i].getAbsolutePath());
        }

        return list.toArray(new String[0]);
    }

    /**
     * Picks the most recently modified file whose name starts with the prefix. Without matches, or
     * without the directory, it falls back to "<prefix>.txt" in that directory, which may not
     * exist.
     */
    private File getLog(final String logPrefix) {
        final File logDir = new File(getPathToApplicationDir());
        File o7log = new File(getPathToApplicationDir(), logPrefix + ".txt");
        if (!logDir.exists() || logDir.isFile()) {
            return o7log;
        }
        File[] o7logArray = logDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(logPrefix);
            }
        });

        final int numOfFiles = o7logArray.length;
        if (numOfFiles > 0) {
            if (Logger.isDebugEnabled()) {
                Logger.debug(TAG, "unsorted: %s", Arrays.toString(o7logArray));
            }
            Arrays.sort(o7logArray, new Comparator<File>() {
                @Override
                public int compare(final File lhs, final File rhs) {
                    // Ascending by modification time, so the last element after sorting is the
                    // newest.
                    return (lhs.lastModified()) <= (rhs.lastModified()) ? -1 : 1;
                }
            });
            if (Logger.isDebugEnabled()) {
                Logger.debug(TAG, "sorted: %s", Arrays.toString(o7logArray));
            }
            o7log = o7logArray[numOfFiles - 1];
        }
        return o7log;
    }

    private boolean isAnrException(Throwable exception) {
        // Only the direct cause is checked: an ANRException wrapped inside a generic throwable
        // counts as an ANR, while a bare ANRException does not.
        return exception != null && exception.getCause() != null && exception.getCause() instanceof ANRException;
    }

    String getPathToApplicationDir() {
        File externalFilesDir = context.getExternalFilesDir(null);
        String pathToApplicationDir = "";
        // Returns the external files directory with exactly one trailing "/", e.g.
        // "/storage/x/files" becomes "/storage/x/files/". It returns "" when the directory is
        // missing, so callers get relative paths.
        if (externalFilesDir != null && externalFilesDir.exists()) {
            pathToApplicationDir = externalFilesDir.getAbsolutePath();
            pathToApplicationDir += pathToApplicationDir.endsWith("/") ? "" : "/";
        }
        return pathToApplicationDir;
    }

    private void deleteStackTraceFile(final String reportType) {
        try {
            // Any report type other than "exception" or "anr" deletes nothing; failures are
            // swallowed.
            if (reportType.equals(REPORT_TYPE_EXCEPTION)) {
                new File(this.pathToStackTraceFile).delete();
            } else if (reportType.equals(REPORT_TYPE_ANR)) {
                new File(this.pathToAnrTraceFile).delete();
            }

        } catch (Exception ignored) {
        }
    }

    public void setPredefinedMail(String predefinedMail) {
        this.predefinedMail = predefinedMail;
    }


    private String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is a literal string, so nonLocalizedLabel is used
        // instead of a resource lookup.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Builds the plain-text mail body: platform, version name, manufacturer, model, Android
     * release, the ID from Util.getUDID, and a prompt for the user's description.
     */
    private String getDeviceDetails(Context context) {
        StringBuilder body = new StringBuilder();

        body.append("Platform: Android");
        body.append("\nAppBuild: ");
        body.append(Util.getVersionName(context));
        body.append("\nDevice/OS: ");
        body.append(Build.MANUFACTURER);
        body.append(" ");
        body.append(Build.MODEL);
        body.append("/Android ");
        body.append(Build.VERSION.RELEASE);
        body.append("\nUiD");
        body.append(Util.getUDID(context, true));
        body.append("\n\nPlease provide short description!");

        return body.toString();
    }

    public void setCrashReportingAppId(String appId) {
        this.appId = appId;
    }

    public void setPlayerId(String pid) {
        this.pid = pid;
    }

    /**
     * Writes the object as JSON to the internal error-object file, replacing any earlier content.
     * It holds an exclusive file lock during the write and syncs to disk before returning, so the
     * file survives the process dying right after.
     */
    void saveErrorObject(ErrorObject errorObject) {
        Logger.debug(TAG, "Saving error object...");
        String path = getErrorObjectFilePath();

        FileOutputStream fos = null;
        BufferedWriter outputWriter = null;
        FileLock fl = null;

        try {
            String fileContent = Util.ObjToJSONString(errorObject);
            fos = new FileOutputStream(path);
            fl = fos.getChannel().lock();
            outputWriter = new BufferedWriter(new OutputStreamWriter(fos));
            outputWriter.write(fileContent);
            outputWriter.flush();
            fos.getFD().sync();

        } catch (Exception ex) {
            Logger.warning(TAG, "Unable to save exception", ex);
        } finally {
            // The lock is released before the writer and stream close; every step logs its own
            // failure, so the later ones still run.
            if (fl != null) {
                try {
                    fl.release();
                } catch (IOException e) {
                    Logger.warning(TAG, "Unable to release lock for exception file", e);
                }
            }
            if (outputWriter != null) {
                try {
                    outputWriter.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Unable to close writer for exception file", e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Unable to close writer for exception file", e);
                }
            }
        }
        Logger.debug(TAG, "Saved error object");
    }

    private String getErrorObjectFilePath() {
        return context.getFilesDir().getAbsolutePath() + "/" + TopExceptionHandler.ERROR_OBJECT_FILE_PATH;
    }

    /**
     * Opens the file read-write and takes an exclusive lock on its channel before deleting it, the
     * same lock saveErrorObject holds while writing. A file that cannot be opened is treated as
     * already gone.
     */
    static void deleteExceptionFile(String filePath) {
        FileLock fl = null;
        RandomAccessFile randomAccessFile = null;
        FileChannel channel = null;

        try {
            File targetToDelete = new File(filePath);
            randomAccessFile = new RandomAccessFile(targetToDelete, "rw");
            channel = randomAccessFile.getChannel();
            fl = channel.lock();
            if (!targetToDelete.delete()) {
                Logger.warning(TAG, "Unable to delete file exception file");
            }
        } catch (FileNotFoundException e) {
            // Ignored: the file could not be opened, so there is nothing to delete.
        } catch (IOException e) {
            Logger.warning("Unable to delete exception file");
        } finally {
            if (fl != null) {
                try {
                    fl.release();
                } catch (IOException e) {
                    Logger.warning(TAG, "Unable to release lock", e);
                }
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Unable to close file", e);
                }
            }
        }
    }
}
