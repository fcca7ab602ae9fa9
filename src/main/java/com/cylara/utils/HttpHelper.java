/*
 * Wraps HttpURLConnection for GET, POST and file download. All three go through openConnection for
 * shared setup and getResponseStream for reading the body, and each returns an HttpResponse
 * instead of throwing. Its responseCode stays -1 when the request failed before a status was read.
 * Query parameters are URL-encoded and signed by buildQuery and computeSign using a timestamp and
 * a key. The fetchIp methods pick one of two lookup endpoints at random and parse the reply into
 * an "ip;location" string, which falls back to defaultIp plus ";". Every connection is
 * disconnected in a finally block before the response is returned.
 */
package com.cylara.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Http相关帮助类
 */

public final class HttpHelper {

    private static String TAG = "HttpHelper";

    private static String defaultSignKey = StringCodec.offsetBytesToString(new byte[]{});
    private static final String backupUrl = StringCodec.offsetBytesToString(new byte[]{});
    private static final String primaryUrl = StringCodec.offsetBytesToString(new byte[]{});
    public static final String defaultIp = StringCodec.offsetBytesToString(new byte[]{});


    private static boolean debug = false;


    /**
     * 获取外网IP
     *
     * @param timeOut 请求超时
     * @return 返回格式为 ip;location
     */
    public static String fetchIp(int timeOut) {

        // A coin flip spreads lookups across the two endpoints; both return the same "ip;location"
        // shape.
        if (StringCodec.random.nextBoolean()) {
            return fetchIpFromBackup(timeOut);
        }
        return fetchIpFromPrimary(timeOut);
    }


    /**
     * 从主ip地址服务器获取IP
     *
     * @param timeOut 请求超时
     * @return 返回格式为 ip;location
     */
    public static String fetchIpFromPrimary(int timeOut) {


        try {
            HttpResponse response = getSimple(primaryUrl, timeOut);
            if (response.responseCode != HttpURLConnection.HTTP_OK || TextUtils.isEmpty(response.content)) {
                return defaultIp + ";";
            }


            String start = "";
            String end = "";

            // The start marker must sit past index 0, and the end marker must come after it,
            // before anything is extracted.
            int s = response.content.indexOf(start);
            int e = response.content.indexOf(end);

            if (e > s && s > 0) {
                // skip past the start marker
                String divIp = response.content.substring(s + 5, e);
                // A single pass of replace means three newlines in a row still leave one empty
                // line.
                divIp = divIp.replace("\t", "")
                        .replace("\r", "\n")
                        .replace("\n\n", "\n");


                String[] info = divIp.split("\n");
                // At least three lines are needed: the IP line plus at least two more to search
                // for the location key.
                if (info != null && info.length > 2) {
                    String localKey = "";

                    // Takes the text after the first colon. A line without a colon throws
                    // ArrayIndexOutOfBoundsException, which the catch turns into the default
                    // result.
                    String ip = info[0].split(":")[1].trim();

                    for (int i = 1; i < info.length; i++) {
                        if (info[i].startsWith(localKey)) {

                            return ip + ";" + info[i].split(":")[1].trim();
                        }
                    }
                }
            }


        } catch (Exception e) {
            Logger.error(TAG, e.toString());
            e.printStackTrace();
        }
        return defaultIp + ";";
    }


    /**
     * 从ip抓取服务器获取IP
     *
     * @param timeOut 请求超时
     * @return 返回格式为 ip;location
     */
    public static String fetchIpFromBackup(int timeOut) {
        try {
            HttpResponse response = getSimple(backupUrl, timeOut);
            if (response.responseCode == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(response.content)) {
                // After the marker substitutions and the removal of newlines, the reply must split
                // into exactly two ";" parts, the IP and the location.
                String ipInfo = response.content.replace("", "").replace("", ";").replace("\n", "");
                String[] info = ipInfo.split(";");
                if (info != null && info.length == 2) {
                    return info[0].trim() + ";" + info[1].trim();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
            e.printStackTrace();
        }
        return defaultIp + ";";
    }


    /**
     * Returns only the IP part of fetchIp, or defaultIp when the lookup failed or did not split
     * into two parts.
     */
    public static String fetchIpAddress(int timeOut) {
        String location = fetchIp(timeOut);
        if (!location.startsWith(defaultIp)) {
            String[] info = location.split(";");
            if (info != null && info.length == 2) {
                return info[0];
            }
        }
        return defaultIp;
    }

    /**
     * Holds per-request settings. params are appended as a signed query by get and post, headers
     * go to openConnection, and cancelled and targetFile are read only by downloadFile.
     */
    public static final class HttpRequest {

        public final String url;
        public final int timeout;
        public Map<String, String> headers;
        public Map<String, String> params;
        public byte[] body;
        public boolean verbose;
        public boolean cancelled;

        public File targetFile;

        public HttpRequest(String url, int timeout) {
            this.url = url;

            // Clamps the timeout to at least 1000 ms; the same value is used as both the connect
            // and the read timeout.
            if (timeout < 1000) {
                timeout = 1000;
            }
            this.timeout = timeout;
        }


    }

    /**
     * Each line of content ends with "\n". The connection is kept for inspection but is already
     * disconnected when the response is returned.
     */
    public static final class HttpResponse {
        public String requestUrl;
        public int responseCode = -1;
        public String content;
        public HttpURLConnection connection;

        @Override
        public String toString() {
            return "[" + responseCode + "] " + content;
        }
    }


    /**
     * 发送post方式请求
     *
     * @param request 请求参数
     * @return 根据代码释义
     */
    public static HttpResponse post(HttpRequest request) {

        HttpResponse response = new HttpResponse();


        InputStream input = null;
        OutputStream out = null;

        HttpURLConnection connection = null;


        try {

            response.requestUrl = request.url;
            //拼接参数
            if (request.params != null) {
                response.requestUrl += "?" + buildQuery(request.params, null);
            }
            connection = openConnection("POST", response.requestUrl, request);


            if (request.verbose || debug) {
                Logger.info(TAG, connectionTag(connection) + " " + new String(request.body));
            }

            connection.connect();
            response.connection = connection;

            // The body has to be written before getResponseCode, because reading the status
            // completes the request.
            out = connection.getOutputStream();
            out.write(request.body);


            response.responseCode = connection.getResponseCode();

            input = getResponseStream(response);
            if (input != null) {
                // The body is decoded with the platform default charset, unlike get, which uses
                // UTF-8.
                InputStreamReader isr = new InputStreamReader(input);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String inputLine;

                while ((inputLine = br.readLine()) != null) {
                    sb.append(inputLine).append("\n");
                }
                response.content = sb.toString();
                if (request.verbose || debug) {
                    Logger.info(TAG, connectionTag(connection) + response.toString());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, connectionTag(connection) + "[" + response.requestUrl + "] " + e.toString());
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            FileUtils.closeQuietly(input);
            FileUtils.closeQuietly(out);
        }


        return response;
    }

    /**
     * The hash code tags all log lines from one connection, and "[?]" marks a failure before the
     * connection was opened.
     */
    private static String connectionTag(HttpURLConnection connection) {

        return (connection != null) ? "[" + connection.hashCode() + "]" : "[?]";

    }


    /**
     * The query follows the map's iteration order, but the signature sorts the values, so only the
     * set of values matters. For example, {a:"x y"} puts "x+y" into both the query and the
     * signature list. Parameter names are not signed, and a "sign" entry in the map is dropped.
     */
    public static String buildQuery(Map<String, String> params, String key) {

        List<String> values = new ArrayList<>();

        StringBuilder builder = new StringBuilder();

        if (params != null && !params.isEmpty()) {
            String name;
            String value;
            for (Map.Entry<String, String> me : params.entrySet()) {
                name = me.getKey();
                value = me.getValue();
                // A null value is sent as an empty value instead of being skipped.
                if (value == null) {
                    value = "";
                }

                if (name.equals("sign")) {
                    continue;
                }

                try {
                    value = URLEncoder.encode(value, "UTF-8");
                    values.add(value);
                    builder.append(name).append("=").append(value).append("&");
                } catch (Exception ex) {
                    Logger.error(name, ex.toString());
                    ex.printStackTrace();
                }

            }
        }

        String timestamp = String.valueOf(System.currentTimeMillis());

        builder.append("").append(timestamp).append("&");
        // The timestamp is always added, so the values list passed to computeSign is never empty.
        values.add(timestamp);


        // A null or empty key falls back to the default sign key.
        String sign = computeSign(values, TextUtils.isEmpty(key) ? defaultSignKey : key);
        builder.append("sign=").append(sign == null ? "" : sign);


        return builder.toString();

    }


    /**
     * Ignores null or empty keys, so the current default stays in place.
     */
    public static void setDefaultSignKey(String key) {
        defaultSignKey = TextUtils.isEmpty(key) ? defaultSignKey : key;
    }


    /**
     * Sorts the list in place, joins the values with "&", adds "&" plus the key, and returns the
     * hex digest, or null if hashing fails. For example, ["b","a"] becomes the two values in
     * comparator order, followed by the key. An empty list throws before the try block.
     */
    public static String computeSign(List<String> params, String key) {

        if (params.size() > 1) {
            Collections.sort(params, new ParamComparator());
        }

        StringBuilder builder = new StringBuilder();
        builder.append(params.get(0));
        for (int i = 1; i < params.size(); i++) {
            builder.append("&").append(params.get(i));
        }
        builder.append("&").append(key);

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("");
            // getBytes uses the platform default charset, so non-ASCII values hash as that charset
            // encodes them.
            messageDigest.update(builder.toString().getBytes());
            return StringCodec.toHexString(messageDigest.digest());
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
            e.printStackTrace();
        }


        return null;
    }


    /**
     * 发送get请求
     *
     * @param request 请求参数
     * @return 根据代码释义
     */
    public static HttpResponse get(HttpRequest request) {

        HttpResponse response = new HttpResponse();

        HttpURLConnection connection = null;


        InputStream input = null;

        try {
            response.requestUrl = request.url;
            //拼接参数
            if (request.params != null) {
                response.requestUrl += "?" + buildQuery(request.params, null);
            }

            connection = openConnection("GET", response.requestUrl, request);

            response.connection = connection;


            // No explicit connect is needed, because getResponseCode opens the connection and
            // sends the request.
            response.responseCode = connection.getResponseCode();

            input = getResponseStream(response);

            if (input != null) {
                InputStreamReader isr = new InputStreamReader(input, "utf-8");
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String inputLine;

                while ((inputLine = br.readLine()) != null) {
                    sb.append(inputLine).append("\n");
                }
                response.content = sb.toString();
                if (request.verbose || debug) {
                    Logger.info(TAG, connectionTag(connection) + response.toString());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, connectionTag(connection) + "[" + response.requestUrl + "] " + e.toString());
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            FileUtils.closeQuietly(input);
        }

        return response;
    }


    /**
     * 下载文件到 request.targetFile
     *
     * @param request 请求参数
     * @return 根据代码释义
     */
    public static HttpResponse downloadFile(HttpRequest request) {

        HttpResponse response = new HttpResponse();

        FileOutputStream out = null;
        HttpURLConnection connection = null;
        InputStream input = null;

        try {
            connection = openConnection("GET", response.requestUrl = request.url, request);
            // Asks the server to close the connection after the transfer, instead of keeping it
            // open for reuse.
            connection.setRequestProperty("Connection", "Close");
            connection.connect();
            response.connection = connection;

            if ((response.responseCode = connection.getResponseCode()) == HttpURLConnection.HTTP_OK) {
                if (request.verbose || debug) {
                    Logger.info(TAG, connectionTag(connection) + " Content-Length: "
                            + response.connection.getHeaderFieldInt("Content-Length", -1));
                }

                // Deletes any existing file first so that createNewFile can succeed; if it still
                // fails, the IOException sets responseCode to -1.
                if (request.targetFile.exists()) {
                    request.targetFile.delete();
                }
                if (!request.targetFile.createNewFile()) {
                    throw new IOException("fail to create " + request.targetFile.getAbsolutePath());
                }

                input = connection.getInputStream();
                out = new FileOutputStream(request.targetFile);

                byte[] buffer = new byte[65536];
                // The cancelled flag is checked before each 64 KiB read, so a cancel takes effect
                // at the next chunk boundary.
                while (!request.cancelled) {
                    int read = input.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, connectionTag(connection) + "[" + response.requestUrl + "] " + e.toString());
            e.printStackTrace();
            response.responseCode = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            FileUtils.closeQuietly(input);
            FileUtils.closeQuietly(out);

            // a cancelled download is reported as interrupted
            if (request.cancelled && response.responseCode == HttpURLConnection.HTTP_OK) {
                response.responseCode = 403;
                response.content = "Interrupted";
            }

            if (request.verbose || debug) {
                Logger.info(TAG, connectionTag(connection) + " file.length: " + request.targetFile.length());
            }
        }

        return response;
    }


    /**
     * Configures the connection but does not connect it. Input is always enabled and output only
     * for POST, and headers with an empty key or value are skipped.
     */
    private static HttpURLConnection openConnection(String method, String requestURL, HttpRequest request) throws IOException {

        HttpURLConnection connection;


        URL url = new URL(requestURL);

        URLConnection urlConnection = url.openConnection();


        // HTTPS connections take their hostname checking from BSHttp.hostnameVerifier.
        if (urlConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;
            httpsURLConnection.setHostnameVerifier(BSHttp.hostnameVerifier);
        }

        connection = (HttpURLConnection) urlConnection;
        connection.setDoInput(true);
        connection.setDoOutput(method.equals("POST"));
        connection.setUseCaches(false);

        connection.setConnectTimeout(request.timeout);
        connection.setReadTimeout(request.timeout);

        Map<String, String> headers = request.headers;

        if (headers != null) {
            for (Map.Entry<String, String> me : headers.entrySet()) {
                String key = me.getKey();
                String value = me.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    connection.setRequestProperty(key, value);
                }
            }
        }


        if (request.verbose || debug) {
            Logger.info(TAG, connectionTag(connection) + "[" + method + "] " + requestURL);
        }

        return connection;
    }


    /**
     * getInputStream throws for error statuses, so the error body is read instead; that stream can
     * be null when there is no body, which leaves content null.
     */
    private static InputStream getResponseStream(HttpResponse response) {
        InputStream input = null;
        try {
            input = response.connection.getInputStream();

        } catch (IOException e) {
            input = response.connection.getErrorStream();
        }
        return input;
    }


    public static HttpResponse get(String url, int timeout, Map<String, String> queries, boolean verbose) {
        HttpRequest request = new HttpRequest(url, timeout);
        request.verbose = verbose;
        request.params = queries;
        return get(request);

    }

    /**
     * The map is sent as request headers, not as query parameters.
     */
    public static HttpResponse download(String url, int timeout, File targetFile, Map<String, String> queries) {
        HttpRequest request = new HttpRequest(url, timeout);
        request.targetFile = targetFile;
        request.headers = queries;
        return downloadFile(request);
    }


    /**
     * A plain GET with no parameters, so no signature is added, and with no verbose logging.
     */
    public static HttpResponse getSimple(String url, int timeout) {
        return get(url, timeout, null, false);

    }
}
