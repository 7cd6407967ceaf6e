package com.elnorex.ad.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

    /**
     * A blocking GET; the reply body as UTF-8 text. Characters a URL cannot carry (non-ASCII,
     * spaces) are percent-encoded first. Throws IOException unless the server answers 200.
     */
    public static String getHttp(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(encode(url)).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode() + " " + url);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            c.disconnect();
        }
    }

    private static String encode(String url) {
        StringBuilder sb = new StringBuilder();
        url.codePoints().forEach(cp -> {
            if (cp > 127 || cp == ' ') {
                sb.append(URLEncoder.encode(new String(Character.toChars(cp)), StandardCharsets.UTF_8).replace("+", "%20"));
            } else {
                sb.appendCodePoint(cp);
            }
        });
        return sb.toString();
    }
}
