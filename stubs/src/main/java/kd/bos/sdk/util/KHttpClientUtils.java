// Stand-in of the host platform: HTTP client helpers (real calls with HttpURLConnection).
package kd.bos.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class KHttpClientUtils {
    private KHttpClientUtils() {
    }

    /** POSTs the JSON text with the headers; returns the response body (an error status throws IOException). */
    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setDoOutput(true);
            boolean typeSet = false;
            if (header != null) {
                for (Map.Entry<String, String> h : header.entrySet()) {
                    con.setRequestProperty(h.getKey(), h.getValue());
                    typeSet |= "content-type".equalsIgnoreCase(h.getKey());
                }
            }
            if (!typeSet) {
                con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            }
            try (OutputStream out = con.getOutputStream()) {
                out.write(json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + url + ": " + read(con.getErrorStream()));
            }
            return read(con.getInputStream());
        } finally {
            con.disconnect();
        }
    }

    static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
