/*
 * Performs one blocking HTTP exchange per sendRequest call over HttpURLConnection. buildURLParam
 * builds form-encoded parameter text, which can serve as the request body or as a URL query.
 * Connection errors, timeouts and non-2xx statuses all reach the caller as HttpNetworkException.
 */
package com.dalvoro.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Sends form-encoded requests to an app server; call off the main thread. */
public class HttpServerConnector {

    /** Returns the UTF-8 reply body. */
    public String sendRequest(String url, String method, String body) throws HttpNetworkException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read are limited to 15 seconds; on expiry an IOException is
            // raised and wrapped below.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            // With a null body nothing is written and no Content-Type is set, as for a plain GET.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // A non-2xx status throws before any reply is read; since this is not an IOException,
            // it passes the catch below unchanged.
            if (code < 200 || code >= 300) throw new HttpNetworkException("HTTP " + code);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) reply.write(buf, 0, n);
            in.close();
            // The whole reply is buffered before decoding, so a multibyte character split across
            // two reads still decodes correctly.
            return reply.toString("UTF-8");
        } catch (IOException e) {
            throw new HttpNetworkException(e);
        } finally {
            // disconnect runs after success and after failure alike.
            if (conn != null) conn.disconnect();
        }
    }

    /** URL-encoded (UTF-8) name=value pairs joined with '&'; a null value is sent empty. */
    public String buildURLParam(HttpParam[] params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (HttpParam p : params) {
                // Example: params q="a b" and n=null give "q=a+b&n=", since URLEncoder turns a
                // space into '+'.
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(p.name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.value == null ? "" : String.valueOf(p.value), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
