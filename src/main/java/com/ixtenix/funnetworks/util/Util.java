/*
 * Static helpers over two stores. One is private files in the app's internal files directory, such
 * as the stored grid response "jsonResponse" and image files named "F_" plus the URL's last path
 * segment. The other is the shared preferences file "prefs", which holds the user id, the device
 * id, the referrer and ids the grid hands out. The user id is also cached in a static field that
 * loadUid, saveUID and getUDID fill, so call loadUid before relying on getUID. File, network and
 * package queries all run on the calling thread.
 */
package com.ixtenix.funnetworks.util;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shared helpers of the SDK: JSON mapping, internal data files, the user id, hashing, device and
 * network state, cached images.
 */
public class Util {
    private static final String TAG = "Util";
    /**
     * CountryManager opens the same file name, so both classes share one preferences store.
     */
    private static final String PREFS = "prefs";
    private static final String PREF_UID = "uid";
    /**
     * Key of the random per-installation id, kept apart from the user id under "uid", which
     * saveUID may replace.
     */
    private static final String PREF_DEVICE_ID = "localDeviceId";
    private static final String PREF_CUSTOM_POST_JSON = "customPostJSON";
    private static final String PREF_REFERRER = "referrer";

    // unknown keys are skipped: several classes each map a part of the same grid response
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Null until loadUid, saveUID or getUDID fills it. volatile so that a value set on one thread
     * is seen by readers on other threads.
     */
    private static volatile String uid;

    // ---- JSON

    public static <T> T JSONToObj(Context context, String fileName, Class<T> c) throws IOException {
        // A missing file becomes an IOException instead of null, so callers handle absence and bad
        // JSON in one catch.
        String data = retrieveData(context, fileName);
        if (data == null) {
            throw new IOException("No data file " + fileName);
        }
        return JSONStringToObj(data, c);
    }

    public static <T> T JSONStringToObj(String json, Class<T> c) throws IOException {
        // Jackson's parse and mapping errors extend IOException, so malformed JSON or a wrong
        // target type surfaces as that checked exception.
        return MAPPER.readValue(json, c);
    }

    public static String ObjToJSONString(Object o) throws IOException {
        return MAPPER.writeValueAsString(o);
    }

    // ---- internal data files

    public static void storeData(Context context, String fileName, String data) throws IOException {
        // MODE_PRIVATE truncates any existing file, so each call replaces the whole content rather
        // than appending.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /** The file's text, or null when there is no such file. */
    public static String retrieveData(Context context, String fileName) throws IOException {
        // Same internal directory that openFileOutput writes to, so names match those given to
        // storeData.
        File f = context.getFileStreamPath(fileName);
        if (!f.exists()) {
            return null;
        }
        return textStreamAsString(new FileInputStream(f));
    }

    public static void removeData(Context context, String fileName) {
        context.deleteFile(fileName);
    }

    public static long lastModifiedData(Context context, String fileName) {
        // File.lastModified gives 0 for a missing file, so 0 reads as never stored.
        return context.getFileStreamPath(fileName).lastModified();
    }

    public static File getExternalFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir is null when shared storage is unavailable, and internal storage is
        // used then, so callers get a directory in both cases.
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * Entries take only each file's base name. Two inputs with the same name in different folders
     * therefore clash, ZipOutputStream throws, and the result is false.
     */
    public static boolean zipFiles(String[] files, String zipFile) {
        byte[] buffer = new byte[8192];
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
            try {
                for (String name : files) {
                    File f = new File(name);
                    // Missing paths and directories are skipped silently and count as neither an
                    // entry nor a failure.
                    if (!f.isFile()) {
                        continue;
                    }
                    out.putNextEntry(new ZipEntry(f.getName()));
                    InputStream in = new FileInputStream(f);
                    try {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    out.closeEntry();
                }
            } finally {
                out.close();
            }
            // True once every existing input was copied. On false, a partly written zip is left at
            // zipFile.
            return true;
        } catch (IOException e) {
            Logger.warning(TAG, "zipFiles failed", e);
            return false;
        }
    }

    /**
     * Children are deleted first because File.delete removes only empty folders. listFiles is null
     * for plain files and missing paths, which ends the recursion, and failed deletes are ignored.
     */
    public static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursive(c);
            }
        }
        f.delete();
    }

    public static void deleteRecursive(String path) {
        deleteRecursive(new File(path));
    }

    /** Drops the parts of a zip entry name that would leave the folder it is extracted into. */
    public static String sanitizeZipEntryName(String name) {
        // Example: "..\\a/./b//c" becomes "a/b/c". Backslashes turn into slashes, then empty, "."
        // and ".." parts are dropped rather than resolved, so "a/../b" gives "a/b". A name made
        // only of such parts gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (String part : name.replace('\\', '/').split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public static void saveCustomPostJSON(Context context, String json) {
        // apply() writes to disk asynchronously, but reads in this process see the new value at
        // once.
        getGridSharedPreferences(context).edit().putString(PREF_CUSTOM_POST_JSON, json).apply();
    }

    public static SharedPreferences getGridSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Decodes as UTF-8 whatever the device charset, matching storeData, and closes the given
     * stream on every path.
     */
    public static String textStreamAsString(InputStream is) throws IOException {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = r.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        } finally {
            is.close();
        }
    }

    // ---- ids

    /**
     * Restores the user id, creating and storing one on the first run. The id is what the grid,
     * events and reports are sent under; the backend may replace it (saveUID).
     */
    public static boolean loadUid(Activity activity) {
        // With create set, a first run copies the device id into "uid", so the two ids match until
        // saveUID replaces the user id.
        uid = loadLocalUID(activity, true);
        return uid != null;
    }

    /** The stored user id; with create set, one is made from the device id when none is stored. */
    public static String loadLocalUID(Context context, boolean create) {
        SharedPreferences sp = getGridSharedPreferences(context);
        String id = sp.getString(PREF_UID, null);
        // Without create, a missing id stays null and nothing is written; this is how getUDID
        // reads without creating an id.
        if (id == null && create) {
            id = obtainMarshmallowUDID(context);
            sp.edit().putString(PREF_UID, id).apply();
        }
        return id;
    }

    public static void saveUID(Context context, String newUid) {
        // Updates the preference and the cached field together, so getUID returns the new id at
        // once.
        getGridSharedPreferences(context).edit().putString(PREF_UID, newUid).apply();
        uid = newUid;
    }

    public static String getUID() {
        return uid;
    }

    public static boolean isUidAvailable() {
        return uid != null && !uid.isEmpty();
    }

    public static String getUDID(Context context) {
        // Fills the cache from prefs only while the cache is null, and never creates an id. A null
        // context skips the lookup and returns whatever is cached.
        if (uid == null && context != null) {
            uid = loadLocalUID(context, false);
        }
        return uid;
    }

    /** deviceId false: the user id in use; true: the id generated on this device. */
    public static String getUDID(Context context, boolean deviceId) {
        return deviceId ? obtainMarshmallowUDID(context) : getUDID(context);
    }

    /** A random id (32 hex digits) made once per installation. */
    public static synchronized String obtainMarshmallowUDID(Context context) {
        // synchronized makes the check and the creation atomic within the process, so two
        // concurrent first calls cannot store different ids.
        SharedPreferences sp = getGridSharedPreferences(context);
        String id = sp.getString(PREF_DEVICE_ID, null);
        if (id == null) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            id = convToHex(b);
            sp.edit().putString(PREF_DEVICE_ID, id).apply();
        }
        return id;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Reporting id handed out by the grid ("reportingId"). */
    public static String getReportingID(Context context) {
        return getGridSharedPreferences(context).getString("reportingId", null);
    }

    public static String getRuid(Context context) {
        return getGridSharedPreferences(context).getString("ruid", null);
    }

    public static String getAppToken(Context context) {
        return context.getPackageName();
    }

    /** Country of the client as the grid saw it, else the locale's. */
    public static String getCountryCode(Context context) {
        // Any read or JSON error, or an absent or empty "clientCountryCode", falls back to the
        // default locale. Its country may be an empty string but is not null.
        try {
            String grid = retrieveData(context, "jsonResponse");
            if (grid != null) {
                String cc = new JSONObject(grid).optString("clientCountryCode", null);
                if (cc != null && !cc.isEmpty()) {
                    return cc;
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "No grid country: %s", e.getMessage());
        }
        return Locale.getDefault().getCountry();
    }

    /** SHA-1 of the HTML container the stored grid names ("newsContainerSha1"), "none" without one. */
    public static String getLocalSha1(Context context) {
        try {
            String grid = retrieveData(context, "jsonResponse");
            // A read or parse error also gives "none", so a broken file looks the same as no file.
            return grid == null ? "none" : new JSONObject(grid).optString("newsContainerSha1", "none");
        } catch (Exception e) {
            return "none";
        }
    }

    // ---- hashing

    public static String SHA1(String s) {
        // Hashes the UTF-8 bytes, so the same text gives the same digest on every device.
        return SHA1(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String SHA1(byte[] data) {
        try {
            // SHA-1 yields 20 bytes, hence 40 lowercase hex characters.
            return convToHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sha1(String s) {
        return SHA1(s);
    }

    /**
     * Example: bytes {0x0a, (byte) 0xff} give "0aff". Masking with 0xff maps the signed -1 to 255,
     * so every byte prints as exactly two digits.
     */
    public static String convToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ---- device and network

    public static boolean isOnline(Context context) {
        NetworkInfo ni = activeNetwork(context);
        return ni != null && ni.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo ni = activeNetwork(context);
        // True only when the active network is Wi-Fi; mobile data or Ethernet gives false.
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean hasPhoneRadio(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Finds the process whose name equals the package name, so app processes with other names
        // are not considered. A package not found in the list reads as background.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.processName.equals(context.getPackageName())) {
                    return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static boolean isNonARMArchitecture() {
        // Checks only the most preferred ABI: "arm64-v8a" and "armeabi-v7a" count as ARM, while
        // "x86_64" does not.
        return !Build.SUPPORTED_ABIS[0].startsWith("arm");
    }

    /** Highest clock of the first core in MHz, "0" when unknown. */
    public static String getCPUSpeed() {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")));
            try {
                // The file holds kHz, so dividing by 1000 gives MHz: "2016000" becomes "2016". A
                // missing file or an empty read throws into the catch.
                return String.valueOf(Long.parseLong(r.readLine().trim()) / 1000);
            } finally {
                r.close();
            }
        } catch (Exception e) {
            return "0";
        }
    }

    public static int getNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static int getVersionCode(Context context) {
        PackageInfo pi = packageInfo(context);
        // A failed lookup yields 0 here, and null for the name, instead of throwing.
        return pi == null ? 0 : pi.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo pi = packageInfo(context);
        return pi == null ? null : pi.versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getO7LanguageCodeParam() {
        Locale l = Locale.getDefault();
        // Example: en-US gives "en_US", while a locale with only a language, such as "de", gives
        // "de".
        return l.getCountry().isEmpty() ? l.getLanguage() : l.getLanguage() + "_" + l.getCountry();
    }

    /** The installed apps of this app's vendor (same first two package name parts). */
    public static JSONArray getIasJSONArray(Context context) {
        JSONArray a = new JSONArray();
        String[] own = context.getPackageName().split("\\.");
        // Example: for "com.example.game" the prefix is "com.example.", which also matches this
        // app itself. A package name without a dot is used whole as the prefix.
        String vendor = own.length >= 2 ? own[0] + "." + own[1] + "." : context.getPackageName();
        for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0)) {
            if (pi.packageName.startsWith(vendor)) {
                a.put(pi.packageName);
            }
        }
        return a;
    }

    public static String getReferrer(Context context) {
        return getGridSharedPreferences(context).getString(PREF_REFERRER, "");
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // A lookup with flags 0 throws for a missing package, so the exception is the
            // not-installed answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ---- images cached in internal files

    /** Name of the internal file an image URL is cached in. */
    public static String createFileName(URL url) {
        String path = url.getPath();
        return "F_" + path.substring(path.lastIndexOf('/') + 1);
    }

    /** A URL whose cache file is the given internal file (see createFileName). */
    public static URL createURL(String fileName) {
        try {
            return new URL("file:///" + (fileName.startsWith("F_") ? fileName.substring(2) : fileName));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The cached image of the URL, or null when it is not cached. */
    public static Drawable loadImage(Context context, URL url) {
        File f = context.getFileStreamPath(createFileName(url));
        return f.exists() ? Drawable.createFromPath(f.getAbsolutePath()) : null;
    }

    /** Downloads the URL into its cache file; returns the file, or null on failure. */
    public static Object downloadToFile(Context context, URL url) {
        // Writes to the same file that loadImage reads, so a successful call makes the image
        // available to it.
        File f = context.getFileStreamPath(createFileName(url));
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                // Any status other than 200 returns null before the cache file is touched.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                // The whole body is buffered in memory first, so an interrupted download leaves
                // any existing cached copy intact.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                in.close();
                FileOutputStream out = new FileOutputStream(f);
                out.write(bytes.toByteArray());
                out.close();
                return f;
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            Logger.warning(TAG, "Download of %s failed: %s", url, e.getMessage());
            return null;
        }
    }

    // ---- UI and threads

    public static void postOnMainThread(Runnable r) {
        // The Runnable runs after work already queued on the main looper, even when this is called
        // from the main thread.
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void ensureNotUiThread() {
        // Threads without a looper pass this check, since myLooper is null there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the UI thread");
        }
    }

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the view's window token, so nothing is hidden when the view is not attached to
            // a window.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static Typeface loadCustomFont(String path, AssetManager assets) {
        return Typeface.createFromAsset(assets, path);
    }

    public static void openURL(String url, Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets non-activity contexts start the activity. With no app to handle the URL,
        // startActivity throws ActivityNotFoundException.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
