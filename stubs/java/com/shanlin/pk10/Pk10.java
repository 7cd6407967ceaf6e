// Stand-in for the pk10 backend client library: sends each request to the stand-in backend over HTTP.
package com.shanlin.pk10;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each request method posts its JSON to {server}/pk10/{Name} on a worker thread and hands the
 * reply to the registered {@link DataCallBack} under that name; it returns a request id at once.
 * The login session the server gives back (header X-Pk10-Session) is sent with every later
 * request. The server is the system property "pk10.server" (default http://127.0.0.1:18080);
 * the base URL the app sets is sent along as header X-Pk10-Base.
 */
public class Pk10 {
    private static final Pk10 INSTANCE = new Pk10();
    private static final String SESSION = "X-Pk10-Session";

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile DataCallBack callBack = new DataCallBack();
    private volatile String baseUrl = "";
    private volatile String version = "";
    private volatile String session;

    public static Pk10 instance() {
        return INSTANCE;
    }

    public void SetDataCallBack(DataCallBack callBack) {
        this.callBack = callBack;
    }

    public void SetBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void SetVersion(String version) {
        this.version = version;
    }

    /** One-way, deterministic: the same password always gives the same text. */
    public String EncodePassword(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("pk10:" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int Login(String data) { return send("Login", data); }
    public int Register(String data) { return send("Register", data); }
    public int VipInfo(String data) { return send("VipInfo", data); }
    public int VipList(String data) { return send("VipList", data); }
    public int Pay(String data) { return send("Pay", data); }
    public int GoldInfo(String data) { return send("GoldInfo", data); }
    public int GoldType(String data) { return send("GoldType", data); }
    public int GoldAdd(String data) { return send("GoldAdd", data); }
    public int ResetPassword(String data) { return send("ResetPassword", data); }
    public int Feedback(String data) { return send("Feedback", data); }
    public int LocationAdd(String data) { return send("LocationAdd", data); }
    public int LocationQuery(String data) { return send("LocationQuery", data); }

    private int send(final String name, final String data) {
        final int id = ids.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String body = null, error = null;
                try {
                    body = post(name, data);
                } catch (Exception e) {
                    error = String.valueOf(e);
                    body = "{\"head\":{\"resultCode\":\"-1\",\"resultMsg\":\"网络错误\"}}";
                }
                callBack.callBack(name, body, error);
            }
        });
        return id;
    }

    private String post(String name, String data) throws Exception {
        String server = System.getProperty("pk10.server", "http://127.0.0.1:18080");
        HttpURLConnection c = (HttpURLConnection) new URL(server + "/pk10/" + name).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("X-Pk10-Base", baseUrl);
        c.setRequestProperty("X-Pk10-Version", version);
        if (session != null) {
            c.setRequestProperty(SESSION, session);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write((data == null ? "{}" : data).getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        String s = c.getHeaderField(SESSION);
        if (s != null) {
            session = s;
        }
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream i = in) {
                i.transferTo(buf);
            }
        }
        if (code >= 400) {
            throw new java.io.IOException("HTTP " + code);
        }
        return buf.toString("UTF-8");
    }
}
