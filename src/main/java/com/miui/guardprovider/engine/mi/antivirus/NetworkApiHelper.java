/*
 * Builds a URL-encoded form from the parameters, appends the "sign" field that sign computes over
 * the same map, posts it with HttpURLConnection and reads the whole reply as UTF-8 text. The
 * form's field order follows the map's own iteration order, while the signature always uses
 * name-sorted order, so the two orders need not match. Any exception, including one thrown from
 * sign, ends in a logged warning and null, and the connection is disconnected on every path.
 */
package com.miui.guardprovider.engine.mi.antivirus;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Posts parameters to a server as an HTML form, signed: the form carries one more field, "sign",
 * the lower-case hex HMAC-SHA256, keyed with the salt, of the parameters sorted by name and joined
 * as name=value&name=value (names and values as they are, not encoded).
 */
public class NetworkApiHelper {
    private static final String TAG = "NetworkApiHelper";
    /**
     * 15 000 ms applies separately to connecting and to each wait for data, so a slow but steady
     * reply is not cut off.
     */
    private static final int TIMEOUT_MS = 15 * 1000;

    /**
     * Returns the response body, or null when the request fails or the answer is not HTTP 200.
     */
    public static String doPost(Context context, String url, Map<String, String> params, String salt) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // Names and values are percent-encoded, with spaces as '+', and every pair ends in
            // '&', so the sign field needs no separator of its own; {"a":"x y"} with signature S
            // gives the body a=x+y&sign=S.
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
            }
            // sign reads the raw values, not the encoded ones written above; a failure there, such
            // as a null salt, lands in the catch and yields null.
            form.append("sign=").append(sign(params, salt));

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream can be opened, and the stream is
            // closed before the status is read, so the request body is complete first.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 returns null without reading the body, including other 2xx
            // codes such as 201 or 204.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "doPost " + url + " answered " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int count;
                // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop
                // stops only at the end.
                while ((count = in.read(buf)) > 0) {
                    body.write(buf, 0, count);
                }
                // Decoded as UTF-8 whatever charset the server's Content-Type names.
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.w(TAG, "doPost " + url + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The "sign" field for these parameters (the update server stand-in checks requests with it).
     */
    public static String sign(Map<String, String> params, String salt) throws Exception {
        StringBuilder text = new StringBuilder();
        // The TreeMap copy sorts names by String order, so the signature does not depend on the
        // caller's map order; {b=2, a=1} gives the text a=1&b=2, and a null name makes the copy
        // throw.
        for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(param.getKey()).append('=').append(param.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // Negative bytes format as unsigned, such as ff, so each of the 32 MAC bytes gives two
        // digits and the result is always 64 characters.
        for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
