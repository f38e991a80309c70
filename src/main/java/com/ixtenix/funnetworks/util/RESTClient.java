/*
 * Wraps HttpURLConnection for the app's HTTP calls and adds helpers for JSON and request
 * parameters. Every getResponse overload ends in the eight-argument version. That version sets
 * timeouts, User-Agent, gzip, extra headers, method and body, then fills a MyHttpResponse with the
 * status, headers and an open body stream. getResponse callers must close that connection
 * themselves with closeConnection. getString reads the whole body as UTF-8 and closes the
 * connection, and getJSONObject parses that text. The JSON helpers turn a value that may be an
 * array, an object or a single item into an array. getCommonQueryParams builds a signed query
 * string with device and app details.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class RESTClient {

    private static final String TAG = RESTClient.class.getSimpleName();

    public static final String GZIP = "gzip";
    /**
     * HttpURLConnection treats a timeout of 0 as no timeout, for callers that pass it as the
     * explicit timeout.
     */
    public static final int TIMEOUT_INFINITE = 0;
    /**
     * Default connect and read timeout in milliseconds. It applies when no timeout is passed and
     * the devel server is not in use.
     */
    private static final int TIMEOUT = 10000;
    /**
     * A longer 60-second limit used against the devel server.
     */
    private static final int TIMEOUT_DEV = 60000;
    private static final String UTF8 = "UTF-8";
    private static final int BUFFER_SIZE = 4096;

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String HEADER_LOCATION = "Location";
    private static final String HEADER_USER_AGENT = "User-Agent";

    public enum RequestType {
        GET, POST, PUT, DELETE
    }

    /**
     * Error text gathered in err is discarded.
     */
    public static MyHttpResponse getResponse(String url) throws Exception {
        StringBuilder err = new StringBuilder();
        MyHttpResponse response = getResponse(url, err);
        return response;
    }

	public static MyHttpResponse getResponse(String url, boolean followRedirect) throws Exception {
		// Lets the caller turn off redirect following; ActionUtils uses this to read the Location
		// header itself. Timeout and headers are null, so the defaults apply.
		MyHttpResponse response = getResponse(url, null, RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(), null, null, followRedirect);
		return response;
	}

    public static MyHttpResponse getResponse(String url, StringBuilder err) throws Exception {
        MyHttpResponse response = getResponse(url, null, RequestType.GET, FunNetworks.getUserAgent(), err);
        return response;
    }

    public static MyHttpResponse getResponse(String url, String params, RequestType type, String userAgent) throws Exception {
        MyHttpResponse response = getResponse(url, params, type, userAgent, new StringBuilder());
        return response;
    }

    /**
     * Goes on to the version that follows redirects, with default timeout and no extra headers.
     */
    public static MyHttpResponse getResponse(String url, String params, RequestType type, String userAgent, StringBuilder err) throws Exception {
        MyHttpResponse response = getResponse(url, params, type, userAgent, err, null, null);
        return response;
    }

    public static MyHttpResponse getResponse(String urlStr, String params, RequestType type, String userAgent, StringBuilder err, Integer timeout,
                                             Map<String, String> headers) throws Exception {

    	return getResponse(urlStr, params, type, userAgent, err, timeout, headers, true);
	}

    /**
     * Precondition: err must not be null, since it is appended to unconditionally. An exception is
     * appended to err and rethrown. A returned response still holds an open connection.
     */
    public static MyHttpResponse getResponse(String urlStr, String params, RequestType type, String userAgent, StringBuilder err, Integer timeout,
											 Map<String, String> headers,
											 boolean followRedirect) throws Exception {

        MyHttpResponse response = new MyHttpResponse();
        try {

            // get timeout
            Integer timeoutInt = TIMEOUT;
            // An explicit timeout wins over the devel-server value, which wins over the default.
            // For example, timeout 5000 is used as given even against the devel server.
            if (timeout != null) {
                timeoutInt = timeout;
            } else if (FunNetworks.useDevelServer()) {
                timeoutInt = TIMEOUT_DEV;
            }

            // open connection
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setInstanceFollowRedirects(followRedirect);
            conn.setReadTimeout(timeoutInt);
            conn.setConnectTimeout(timeoutInt);
            // Sends "<userAgent> gzip" as the User-Agent, for example "App/1.0 gzip".
            conn.setRequestProperty(HEADER_USER_AGENT, userAgent + " " + GZIP);
            conn.setRequestProperty(HEADER_ACCEPT_ENCODING, GZIP);

            // Caller headers are set after the defaults, so they replace User-Agent or
            // Accept-Encoding if given.
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if (type == RequestType.GET) {
                conn.setRequestMethod("GET");
            } else if (type == RequestType.DELETE) {
                conn.setRequestMethod("DELETE");
            } else {

            	// Any type other than GET and DELETE reaches here. Only POST and PUT set a method.
            	if (type == RequestType.POST) {
                    conn.setRequestMethod("POST");
                } else if (type == RequestType.PUT) {
                    conn.setRequestMethod("PUT");
                }

                // request properties must be set before the body opens the connection
                if (urlStr.contains(".jsp")) {
                    conn.setRequestProperty(HEADER_CONTENT_TYPE,
                            "application/x-www-form-urlencoded");
                }

            	// A POST or PUT with null params is sent without a body.
            	if (params != null) {
                    conn.setDoOutput(true);
                    // A chunk length of 0 selects the default chunk size, so the body is streamed
                    // rather than buffered to compute Content-Length.
                    conn.setChunkedStreamingMode(0);

                    OutputStream out = conn.getOutputStream();
                    OutputStreamWriter wr = new OutputStreamWriter(out, UTF8);
                    wr.write(params);
                    wr.flush();

                    wr.close();
                    out.close();
                }
            }

            // log
            int responseCode = conn.getResponseCode();
            // Messages accumulate with ';' between them. If err already holds "x" and the server
            // answers OK, err becomes "x;OK".
            if (err.length() != 0) {
                err.append(';');
            }
            err.append(conn.getResponseMessage());


            response.setUrlConnection(conn);
            response.setResponseCode(responseCode);
            response.setResponseMessage(conn.getResponseMessage());
            response.setHeaderContentEncoding(conn.getHeaderField(HEADER_CONTENT_ENCODING));
            response.setHeaderLocation(conn.getHeaderField(HEADER_LOCATION));
            response.setHeaderFieldList(conn.getHeaderFields());
            // HttpURLConnection keeps the status line under the null header key, for example
            // "HTTP/1.1 200 OK".
            response.setStatusLine(conn.getHeaderFields().get(null).get(0));
            response.setContentLength(conn.getContentLength());

            // return connection result
            if (responseCode >= 400) {
                // error
                response.setError(conn.getErrorStream());
            } else {
                // Accept-Encoding is set by hand, so a gzip body may arrive still compressed and
                // is unwrapped here.
                if (conn.getContentEncoding() != null &&
                        conn.getContentEncoding().equalsIgnoreCase(GZIP)) {
                    // read Gzip stream
                    response.setResponse(new GZIPInputStream(conn.getInputStream()));
                } else {
                    response.setResponse(new BufferedInputStream(conn.getInputStream()));
                }
            }


        } catch (Exception e) {
            err.append(e);
            throw e;
        }
        return response;
    }

    public static String getString(String url) throws Exception {
        return getString(url, null);
    }

    public static String getString(String url, String params) throws Exception {
        // A null params means GET; any params, even an empty string, means POST.
        return getString(url, params, (params == null) ? RequestType.GET : RequestType.POST, FunNetworks.getUserAgent());
    }

    public static String getString(String url, String params, RequestType type, String userAgent) throws Exception {
        return getString(url, params, type, userAgent, new StringBuilder());
    }

    public static String getString(String url, String params, RequestType type, String userAgent, StringBuilder err) throws Exception {
        return getString(url, params, type, userAgent, err, false);
    }

    public static String getString(String url, String params, RequestType type,  String userAgent, StringBuilder err, boolean isZipped) throws Exception {
        return getString(url, params, type, userAgent, err, isZipped, null);
    }

    public static String getString(String url, String params, RequestType type,  String userAgent, StringBuilder err, boolean isZipped,
                                   Map<String, String> headers) throws Exception {
        return getString(url, params, type, userAgent, err, isZipped, headers, false);
    }

    /**
     * Reads the whole body into memory, decodes it as UTF-8 and always closes the connection in
     * finally. When getResponse() returns null, nothing is read and the result is an empty string.
     */
    public static String getString(String url, String params, RequestType type,  String userAgent, StringBuilder err, boolean isZipped,
                                   Map<String, String> headers, boolean accept200Only) throws Exception {
        String dataStr = null;
        InputStream in = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
        MyHttpResponse response = null;
        try {
            int count;
            byte data[] = new byte[BUFFER_SIZE];

            response = getResponse(url, params, type, userAgent, err, null, headers);
            int responseCode = response.getResponseCode();
            if (response.getResponse() != null) {
                in = response.getResponse();
                // When isZipped is true and the body was not gzip, the bytes of all zip entries
                // are joined in order. Entries "a" and "b" give "ab".
                if (isZipped && !(in instanceof GZIPInputStream)) {// read Zip stream
                    ZipInputStream zin = null;
                    try {
                        zin = new ZipInputStream(in);
                        while (zin.getNextEntry() != null) {
                            while ((count = zin.read(data)) != -1) {
                                out.write(data, 0, count);
                            }
                        }
                    }
                    finally {
                        if (zin != null) zin.close();
                    }
                } else {
                    try {
                        while ((count = in.read(data)) != -1) {
                            out.write(data, 0, count);
                        }
                    } finally {
                        if (in != null) in.close();
                    }
                }
            }
            // The body is still fully read, but any status other than exactly 200 returns null,
            // including 204 and 3xx.
            if (accept200Only && responseCode != 200) {
                return null;
            }
            dataStr = out.toString(UTF8);
        } finally {
            if (out != null) out.close();
            if (response != null) response.closeConnection();
        }
        return dataStr;
    }

    public static JSONObject getJSONObject(String url, String params, RequestType type,  String userAgent) throws Exception {
        return getJSONObject(url, params, type, userAgent, new StringBuilder());
    }

    public static JSONObject getJSONObject(String url, String params, RequestType type,  String userAgent, StringBuilder err) throws Exception {
        return getJSONObject(url, params, type, userAgent, err, false);
    }

    public static JSONObject getJSONObject(String url, String params, RequestType type,  String userAgent, StringBuilder err, boolean wantZip) throws Exception {
        return getJSONObject(url, params, type, userAgent, err, wantZip, null);
    }

    public static JSONObject getJSONObject(String url, String params, RequestType type,  String userAgent, StringBuilder err, boolean wantZip,
                                           Map<String, String> headers) throws Exception {
        return getJSONObject(url, params, type, userAgent, err, wantZip, headers, false);
    }

    public static JSONObject getJSONObject(String url, String params, RequestType type,  String userAgent, StringBuilder err, boolean wantZip,
                                           Map<String, String> headers, boolean accept200Only) throws Exception {
        String str = getString(url, params, type, userAgent, err, wantZip, headers, accept200Only);
        // Throws JSONException when the text is not a single JSON object.
        return new JSONObject(str);
    }

    /**
     * Without dedupe, the array has n slots, and slots after the first unreadable element stay
     * null. With dedupe, the first occurrence wins and order is kept, so ["a","b","a"] becomes
     * ["a","b"]. The contains check makes this quadratic in length.
     */
    private static String[] JSONArrayToStringArray(JSONArray myArray, boolean removeDuplicities) {
        int n = myArray.length();
        int i = 0;
        String[] outputArray;
        List<String> resultList = new ArrayList<String> ();
        if (!removeDuplicities) {
            outputArray = new String[n];
            try {
                for (i = 0; i < n; i++) {
                    outputArray[i] = myArray.getString(i);
                }
            } catch (Exception e) {
                // keep the values read so far
            }
        } else { //ArrayList to get Unique values
            try {
                for (i = 0; i < n; i++) {
                    if (!resultList.contains(myArray.getString(i))) {
                        resultList.add(myArray.getString(i));
                    }
                }
            } catch (Exception e) {
                // keep the values read so far
            }
            //convert ArrayList list to String Array
            outputArray = new String[resultList.size()] ;
            for (i = 0 ; i < resultList.size(); i++) {
                outputArray[i]= resultList.get(i);
            }
        }
        return outputArray;
    }

    /**
     * Slots after the first element that is not an int stay 0.
     */
    private static int[] JSONArrayToIntArray(JSONArray myArray) {
        int n = myArray.length();
        int i = 0;
        int[] outputArray = new int[n];
        try {
            for (i = 0; i < n; i++) {
                outputArray[i] = myArray.getInt(i);
            }
        }
        catch (Exception e) {
            // keep the values read so far
        }
        return outputArray;
    }

    /**
     * Gives an array for an array value, a one-element array for a single value ({"k":"x"} gives
     * ["x"]), and an empty array when the key is missing.
     */
    public static String[] JSONArrayOrStringToStringArray(JSONObject obj, String key,   boolean removeDuplicities) {
        String[] outputArray;
        try {
            outputArray = JSONArrayToStringArray(obj.getJSONArray(key), removeDuplicities );
        }  catch (Exception ex) {
            try {
                String data = obj.getString(key);
                outputArray = new String[] {data};
            } catch (Exception e) {
                outputArray = new String[]{};
            }
        }
        return outputArray;
    }

    /**
     * For example, {"k":5} gives [5], {"k":[1,2]} gives [1,2], and a missing key gives [].
     */
    public static int[] JSONArrayOrIntToIntArray(JSONObject obj, String key) {
        int[] outputArray;
        try {
            outputArray = JSONArrayToIntArray(obj.getJSONArray(key));
        } catch (Exception ex)   {
            try {
                int data = obj.getInt(key);
                outputArray = new int[] {data};
            } catch (Exception e) {
                outputArray = new int[]{};
            }
        }
        return outputArray;
    }

    /**
     * Tries an array, then an object, then a string, wrapping single values. getString coerces, so
     * {"k":3} gives ["3"]; only a missing or null key gives an empty array.
     */
    public static JSONArray JSONArrayOrJSONObjectToJSONArray(JSONObject json, String key)
    {
        JSONArray jArray;
        try {
            jArray = json.getJSONArray(key);
        } catch (Exception ex) {
            try {
                jArray = new JSONArray().put(json.getJSONObject(key));
            } catch (Exception e) {
                try {
                    jArray = new JSONArray().put(json.getString(key));
                } catch (Exception f) {
                    jArray =  new JSONArray();
                }
            }
        }
        return jArray;
    }

    /**
     * Returns the first object whose idKey value equals idValue, or null. getString coerces, so a
     * numeric id 7 matches "7".
     */
    public static JSONObject findJSONObjectWithId(JSONArray jArray, String idKey, String idValue) {
        int n = jArray.length();
        try {
            int i = 0;
            for (i = 0; i < n; i++) {
                if ( jArray.getJSONObject(i).getString(idKey).equals(idValue)) {
                    return jArray.getJSONObject(i);
                }
            }
        } catch (Exception e) {
           // stop searching on the first unreadable entry
        }
        return null;
    }

    public static String getCommonQueryParams(Context context, String clientSideKey) {
        return getCommonQueryParams(context, clientSideKey, null);
    }

    /**
     * The signature is the SHA-1 of udid, the millisecond time and clientSideKey joined with no
     * separator. The server can only check it against the same t value sent alongside. If any step
     * throws, the parameters appended so far are still returned.
     */
    public static String getCommonQueryParams(Context context, String clientSideKey, String packageName) {
        Uri.Builder builder = new Uri.Builder();

        try {
            final long authTime = System.currentTimeMillis();
            final String udid = FunNetworks.getUDID();
            final String platform = FunNetworks.getPlatformUrlPath();
            final String authSignature = Util.SHA1(udid + authTime + clientSideKey);

            // A null or empty packageName falls back to this app's own package.
            String packageName1 = TextUtils.isEmpty(packageName)? context.getPackageName() : packageName;

            final String appId = packageName1;

            builder.appendQueryParameter("aId", appId)
                    .appendQueryParameter("u", udid)
                    .appendQueryParameter("s", authSignature)
                    .appendQueryParameter("t", String.valueOf(authTime))
                    .appendQueryParameter("tZO", Integer.toString(TimeZone.getDefault().getOffset(new Date().getTime()) / 1000))
                    .appendQueryParameter("lC", Util.getO7LanguageCodeParam())
                    .appendQueryParameter("aV", Util.getVersionName(context))
                    .appendQueryParameter("lV", AppConfig.getSabretoothVersion())
                    .appendQueryParameter("p", platform)
                    .appendQueryParameter("dM", android.os.Build.MODEL)
                    .appendQueryParameter("aGP", String.valueOf(AgeGateInfo.getStoredAgeGatePassed(context)))
                    .appendQueryParameter("oV",android.os.Build.VERSION.RELEASE);

            // acId is added only when an account id is present.
            if (!TextUtils.isEmpty(FunNetworks.getAccountId())) {
                builder.appendQueryParameter("acId", FunNetworks.getAccountId());
            }

        } catch (Exception e) {
            Logger.error(TAG, "getCommonQueryParams", e);
        }

        return builder.build().toString();

    }
}
