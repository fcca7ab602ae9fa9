/*
 * A small HTTP client over HttpURLConnection, driven as a call sequence. open stores the endpoint
 * and allocates a 1024-byte buffer. request opens a fresh connection, writeHeader sets headers,
 * flush sends an optional body and reads the whole response into the buffer, and the read methods
 * report status, headers and body. close ends the sequence. Failures are printed rather than
 * thrown: flush returns -1 and the read methods return null or -1.
 */
package com.cylara.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public final class BSHttp {
    private long mNativeHandle = 0; // native 对象句柄
    /**
     * Stays null until request succeeds; every read and write method checks it first.
     */
    private HttpURLConnection connection = null;
    private String host = null;
    private int port = 80;
    private boolean secure = false;
    /**
     * Number of valid response bytes at the start of buffer after flush.
     */
    private int contentLength = 0;
    /**
     * Its length can exceed contentLength; only the first contentLength bytes are response data.
     */
    private byte[] buffer = null;
    /**
     * One verifier shared by all instances and set on every HTTPS connection that request opens.
     */
    public static final HostnameVerifier hostnameVerifier = new HttpHostnameVerifier();

    /**
     * After close, host is null and the read methods return null or -1, so open must run again
     * before the next request.
     */
    protected void close() {
        if (connection != null)
            connection.disconnect();

        connection = null;
        host = null;
        buffer = null;
    }

    /**
     * The timeout only limits connecting. A null data array sends no body. Otherwise the exact
     * body length is declared before getOutputStream, as fixed-length streaming requires.
     */
    protected int flush(byte[] data, int timeout) {
        int responseCode = -1;

        try {
            connection.setConnectTimeout(timeout);
            if (data != null) {
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream stream = connection.getOutputStream();
                stream.write(data);
                stream.close();
            }
            // Fetching the status code completes the request if the body write has not already
            // done so.
            responseCode = connection.getResponseCode();
            // For error statuses getInputStream throws. The catch below then logs it, and the code
            // already stored in responseCode is still returned, with contentLength left at 0.
            if (responseCode > 0) {
                contentLength = 0;
                byte[] newBuffer = buffer;
                InputStream istream = connection.getInputStream();
                while (true) {
                    int bytes = contentLength;
                    // Each read fills the free tail of the buffer, starting at the bytes already
                    // received.
                    int ret = istream.read(newBuffer, bytes, newBuffer.length - bytes);
                    if (ret <= 0)
                        break; // -1, 无新字节, 正常读到缓冲结尾
                    contentLength += ret;
                    // Growing the buffer as soon as it is full keeps the requested length above
                    // zero. Example: after 1024 bytes the 1024-byte buffer becomes 2048 with those
                    // bytes copied, and the next read starts at offset 1024.
                    if (contentLength == newBuffer.length) {
                        // 读到缓冲结尾, 尝试扩大, 读更多字节
                        newBuffer = new byte[newBuffer.length + 1024];
                        System.arraycopy(buffer, 0, newBuffer, 0, contentLength);
                        buffer = newBuffer;
                    }
                }
                istream.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    /**
     * Only stores the endpoint and resets state; no network access happens until request. Only tls
     * == 1 selects HTTPS.
     */
    protected void open(String host, int port, int tls) {
        mNativeHandle = 0;
        connection = null;
        buffer = new byte[1024];
        this.host = new String(host);
        this.port = port;
        this.secure = tls == 1;
    }

    /**
     * Returns the whole, possibly larger, buffer; callers must take the length from
     * readContentLength.
     */
    protected byte[] readContent() {
        return connection != null && contentLength > 0 ? buffer : null;
    }

    /**
     * -1 before any request or after close; 0 when the body was empty or could not be read.
     */
    protected int readContentLength() {
        return connection != null ? contentLength: -1;
    }

    protected String readDescription() {
        String desc = null;

        if (connection != null) {
            try {
                desc = connection.getResponseMessage();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return desc;
    }

    protected String readHeader(String key) {
        String value = null;

        if (connection != null) {
            try {
                value = connection.getHeaderField(key);
            }
            // 在 doOutput 状态下, 只能在 flush 之后调用 getHeaderField
            catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
        return value;
    }

    // 重新建立 http 连接, 参数 verb 为方法类型, 参数 path 为请求路径, 如 /api/path
    protected void request(int verb, String path) {
        try {
            String https = secure ? "https" : "http";
            String urlstring = String.format("%s://%s:%d%s", https, host, port, path);
            URL url = new URL(urlstring);
            // Any earlier connection is dropped first, and contentLength is cleared so stale body
            // data is not reported for the new request.
            if (connection != null)
                connection.disconnect();
            Logger.info("BSHttp", url.toString());
            contentLength = 0;
            connection = (HttpURLConnection)url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
            connection.setDoInput(true);
            connection.setDoOutput(verb == 2); // 仅 verb 为 2 时写出请求体
            connection.setUseCaches(false);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only has an effect between request and flush; before request there is no connection and the
     * call is ignored.
     */
    protected void writeHeader(String key, String value ) {
        if (connection != null) {
            try {
                connection.setRequestProperty(key, value);
            }
            // 在 doOutput 状态下, 只能在 flush 之前调用 setRequestProperty
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
