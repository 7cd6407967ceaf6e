// Stand-in for the main app's own web server: the /api/1/... calls of InnerHttpManagerImpl, the config URL and the resource files (photos, avatars).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Replies are {"code":0,"msg":"ok", ...}: "data" for a single value, an object or an array,
 * "list" for the trace and position calls. Codes: 1 error, 2 bad parameter, 3 not logged in or
 * session expired, 10 already taken, 11 no such account / wrong password / no data.
 * The login session is the cookie SID; its lifetime is the system property stubs.sessionTtlMs
 * (default 30 min, renewed on use) or set at run time by POST /admin/session/ttl?ms=N;
 * POST /admin/session/expire[?uid=U] ends sessions at once (for tests). The config URL (/conf, or
 * under /conf/) answers stubs/server/conf.properties overlaid with the data folder's
 * conf.properties, which POST /admin/conf?key=K&value=V writes.
 */
public final class MobileLocApi {
    static final int ERR = 1, ERR_INVALID_PARAM = 2, ERR_NOT_LOGIN = 3, ERR_DUPLICATE = 10, ERR_NO_DATA = 11;
    static final String XMPP_DOMAIN = "mobileloc.local";
    static final String[] SET_INFO_KEYS = {"nick", "sex", "email", "signature", "address", "shareLoc", "birth", "remark"};
    static final String[] PUBLIC_USER_KEYS = {"uid", "jid", "avatarUri", "nick", "phone", "email", "sina", "qq",
            "remark", "sex", "address", "signature", "birth", "shareLoc"};

    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    interface Call {
        /** Runs one API call; the map holds the reply fields besides code and msg. */
        Map<String, Object> run(Http.Req r) throws Exception;
    }

    private static final class Session {
        final String uid;
        long expiresAt;

        Session(String uid) {
            this.uid = uid;
        }
    }

    private final File dataDir;
    private final File resDir;
    private final File confFile;
    private final Table users, photos, positions, traces, feedback;
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Call> calls = new HashMap<String, Call>();
    private final SecureRandom random = new SecureRandom();
    private volatile long sessionTtlMs = Long.getLong("stubs.sessionTtlMs", 30 * 60 * 1000L);

    /** Puts the main app's API, admin calls, config and resource files on the API server. */
    public static void register(HttpServer api, HttpServer port80, File dataDir) throws IOException {
        MobileLocApi a = new MobileLocApi(dataDir);
        api.createContext("/api/1/", a::handleApi);
        api.createContext("/admin/", a::handleAdmin);
        api.createContext("/conf", a::handleConf);
        api.createContext("/", a::handleRes);
    }

    private MobileLocApi(File dataDir) throws IOException {
        this.dataDir = dataDir;
        resDir = new File(dataDir, "res");
        new File(resDir, "photo").mkdirs();
        new File(resDir, "avatar").mkdirs();
        confFile = new File(dataDir, "conf.properties");
        users = new Table(dataDir, "users");
        photos = new Table(dataDir, "photos");
        positions = new Table(dataDir, "positions");
        traces = new Table(dataDir, "traces");
        feedback = new Table(dataDir, "feedback");

        calls.put("register.api", this::register);
        calls.put("login.api", this::login);
        calls.put("logout.api", this::logout);
        calls.put("user/info/get.api", this::getUserInfo);
        calls.put("user/info/muluid/get.api", this::getMultUserInfo);
        calls.put("user/info/set.api", this::setUserInfo);
        calls.put("user/info/avatar/set.api", this::setAvatar);
        calls.put("user/changepwd.api", this::changePwd);
        calls.put("user/findpwd.api", this::findPwd);
        calls.put("feedback/set.api", this::feedback);
        calls.put("favorite/upload.api", this::uploadTraces);
        calls.put("favorite/download.api", this::downloadTraces);
        calls.put("user/recommendUser.api", this::recommendUsers);
        calls.put("user/searchUserLocation.api", this::searchUserLocation);
        calls.put("photo/upload.api", this::uploadPhoto);
        calls.put("photo/delete.api", this::deletePhoto);
        calls.put("photo/get.api", this::getPhotos);
        calls.put("user/location/upload.api", this::uploadLocation);
        calls.put("user/location/get.api", this::getLocations);
    }

    // ---------------------------------------------------------------- dispatch

    private void handleApi(HttpExchange ex) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        try {
            Http.Req r = new Http.Req(ex);
            Call call = calls.get(r.path.substring("/api/1/".length()));
            if (call == null) {
                Http.sendText(ex, 404, "text/plain", "no such call");
                return;
            }
            Map<String, Object> fields;
            synchronized (this) {
                fields = call.run(r);
            }
            reply.put("code", 0);
            reply.put("msg", "ok");
            if (fields != null)
                reply.putAll(fields);
        } catch (ApiError e) {
            reply.put("code", e.code);
            reply.put("msg", e.getMessage());
        } catch (NumberFormatException | ClassCastException e) {
            reply.put("code", ERR_INVALID_PARAM);
            reply.put("msg", "参数错误: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply.put("code", ERR);
            reply.put("msg", String.valueOf(e));
        }
        Http.sendJson(ex, reply);
    }

    private void handleAdmin(HttpExchange ex) throws IOException {
        Http.Req r = new Http.Req(ex);
        synchronized (this) {
            if (r.path.equals("/admin/session/expire")) {
                String uid = r.get("uid");
                int n = 0;
                for (Session s : sessions.values()) {
                    if (uid == null || uid.equals(s.uid)) {
                        s.expiresAt = 0;
                        n++;
                    }
                }
                Http.sendText(ex, 200, "text/plain", "expired " + n);
            } else if (r.path.equals("/admin/conf") && r.get("key") != null) {
                Properties p = new Properties();
                if (confFile.isFile()) {
                    try (Reader in = new InputStreamReader(new FileInputStream(confFile), StandardCharsets.UTF_8)) {
                        p.load(in);
                    }
                }
                p.setProperty(r.get("key"), r.params.get("value") == null ? "" : r.params.get("value"));
                try (java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(confFile), StandardCharsets.UTF_8)) {
                    p.store(out, "config URL values set by this run");
                }
                Http.sendText(ex, 200, "text/plain", "set " + r.get("key"));
            } else if (r.path.equals("/admin/session/ttl") && r.get("ms") != null) {
                sessionTtlMs = Long.parseLong(r.get("ms"));
                Http.sendText(ex, 200, "text/plain", "ttl " + sessionTtlMs);
            } else {
                Http.sendText(ex, 404, "text/plain", "no such admin call");
            }
        }
    }

    /** stubs/server/conf.properties overlaid with the run's data/conf.properties (when there). */
    private Properties loadConf() throws IOException {
        Properties p = new Properties();
        for (File f : new File[]{new File(Main.SERVER_DIR, "conf.properties"), confFile}) {
            if (!f.isFile())
                continue;
            try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                p.load(in);
            }
        }
        return p;
    }

    /** The config URL: every config key, read on each request. */
    private void handleConf(HttpExchange ex) throws IOException {
        Properties p = loadConf();
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (String k : new java.util.TreeSet<String>(p.stringPropertyNames()))
            data.put(k, p.getProperty(k));
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("code", 0);
        reply.put("msg", "ok");
        reply.put("data", data);
        Http.sendJson(ex, reply);
    }

    /** The resource server: files under data/res (an optional leading /res is the same folder). */
    private void handleRes(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/res/"))
            path = path.substring(4);
        File f = new File(resDir, path).getCanonicalFile();
        if (!"GET".equals(ex.getRequestMethod()) || !f.getPath().startsWith(resDir.getCanonicalPath() + File.separator) || !f.isFile()) {
            Http.sendText(ex, 404, "text/plain", "not found");
            return;
        }
        String type = f.getName().endsWith(".png") ? "image/png" : f.getName().endsWith(".apk")
                ? "application/vnd.android.package-archive" : "image/jpeg";
        Http.send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> data(Object data) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("data", data);
        return m;
    }

    private static Map<String, Object> list(Object list) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("list", list);
        return m;
    }

    private static String need(Http.Req r, String name) {
        String v = r.get(name);
        if (v == null)
            throw new ApiError(ERR_INVALID_PARAM, "参数错误: " + name);
        return v;
    }

    /** The uid of the caller's live session; code 3 when the cookie is missing or the session has expired. */
    private String sessionUid(Http.Req r) {
        String sid = r.cookies.get("SID");
        Session s = sid == null ? null : sessions.get(sid);
        long now = System.currentTimeMillis();
        if (s == null || s.expiresAt < now || !users.rows.containsKey(s.uid)) {
            if (s != null)
                sessions.remove(sid);
            throw new ApiError(ERR_NOT_LOGIN, "未登录或登录已过期");
        }
        s.expiresAt = now + sessionTtlMs;
        return s.uid;
    }

    private Map<String, Object> findUser(String field, String value) {
        if (value == null)
            return null;
        for (Map<String, Object> u : users.rows.values()) {
            if (value.equalsIgnoreCase(String.valueOf(u.get(field))))
                return u;
        }
        return null;
    }

    private static String accountField(String type) {
        if (type == null)
            throw new ApiError(ERR_INVALID_PARAM, "参数错误: type");
        switch (type) {
            case "UID": return "uid";
            case "PHONE": return "phone";
            case "EMAIL": return "email";
            case "SINA": return "sina";
            case "QQ": return "qq";
            default: throw new ApiError(ERR_INVALID_PARAM, "参数错误: type " + type);
        }
    }

    private static Map<String, Object> publicUser(Map<String, Object> u) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (String k : PUBLIC_USER_KEYS) {
            if (u.get(k) != null)
                m.put(k, u.get(k));
        }
        return m;
    }

    private static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return d.length() == 13 && d.startsWith("86") ? d.substring(2) : d;
    }

    private static double num(Object o) {
        return o == null ? 0 : ((Number) o).doubleValue();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> jsonArray(String encrypted) {
        Object v = Json.parse(Crypto.decrypt(encrypted));
        if (!(v instanceof List))
            throw new ApiError(ERR_INVALID_PARAM, "参数错误: not a JSON array");
        return (List<Object>) v;
    }

    /** Page numbers start at 1 (0 reads as 1); a page past the end is empty. */
    private static <T> List<T> page(List<T> all, Http.Req r) {
        int page = r.get("currentPage") == null ? 1 : Math.max(1, Integer.parseInt(r.get("currentPage")));
        int size = r.get("pageSize") == null ? 10 : Math.max(1, Integer.parseInt(r.get("pageSize")));
        int from = (page - 1) * size;
        if (from >= all.size())
            return new ArrayList<T>();
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /**
     * The one place that keeps the XMPP server in step with the accounts: creates the XMPP account
     * uid@mobileloc.local, or sets its password when it exists. Uses prosodyctl with the stand-in
     * prosody's config when both are there; otherwise it only logs.
     */
    static void xmppAccount(String uid, String plainPwd) {
        File cfg = new File(Main.STUBS_DIR, "xmpp/prosody.cfg.lua");
        if (!cfg.isFile()) {
            System.out.println("xmpp: no " + cfg + ", account " + uid + " not set on the XMPP server");
            return;
        }
        try {
            Process p = new ProcessBuilder("prosodyctl", "--config", cfg.getPath(), "register", uid, XMPP_DOMAIN, plainPwd)
                    .redirectErrorStream(true).start();
            String out = new String(Http.readAll(p.getInputStream()), StandardCharsets.UTF_8);
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
                System.out.println("xmpp: prosodyctl register " + uid + " failed: " + out);
        } catch (IOException e) {
            System.out.println("xmpp: prosodyctl not usable (" + e + "), account " + uid + " not set");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- accounts

    private Map<String, Object> register(Http.Req r) {
        String type = need(r, "type");
        String field = accountField(type);
        if (field.equals("uid"))
            throw new ApiError(ERR_INVALID_PARAM, "参数错误: type " + type);
        String account = field.equals("phone") ? digits(need(r, "account")) : need(r, "account");
        String pwd = Crypto.decrypt(need(r, "pwd"));
        if (pwd.isEmpty() || account.isEmpty())
            throw new ApiError(ERR_INVALID_PARAM, "参数错误: pwd");
        if (findUser(field, account) != null)
            throw new ApiError(ERR_DUPLICATE, "账号已经注册");
        String uid = String.valueOf(users.nextId(10001));
        Map<String, Object> u = new LinkedHashMap<String, Object>();
        u.put("uid", uid);
        u.put("jid", uid + "@" + XMPP_DOMAIN);
        u.put(field, account);
        u.put("nick", r.get("nick") != null ? r.get("nick") : account);
        if (r.get("sex") != null)
            u.put("sex", r.get("sex"));
        if (r.get("birth") != null)
            u.put("birth", Long.parseLong(r.get("birth")));
        u.put("shareLoc", "true");
        u.put("pwd", pwd);
        u.put("channel", r.get("c"));
        u.put("registered", System.currentTimeMillis());
        users.rows.put(uid, u);
        users.save();
        xmppAccount(uid, pwd);
        Map<String, Object> d = new LinkedHashMap<String, Object>();
        d.put("uid", uid);
        return data(d);
    }

    private Map<String, Object> login(Http.Req r) {
        String field = accountField(need(r, "type"));
        Map<String, Object> u = findUser(field, field.equals("phone") ? digits(need(r, "account")) : need(r, "account"));
        String pwd = Crypto.decrypt(need(r, "pwd"));
        if (u == null || !pwd.equals(u.get("pwd")))
            throw new ApiError(ERR_NO_DATA, "账号或密码错误");
        String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        Session s = new Session((String) u.get("uid"));
        s.expiresAt = System.currentTimeMillis() + sessionTtlMs;
        sessions.put(sid, s);
        r.ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/; HttpOnly");
        return data(publicUser(u));
    }

    private Map<String, Object> logout(Http.Req r) {
        String sid = r.cookies.get("SID");
        if (sid != null)
            sessions.remove(sid);
        r.ex.getResponseHeaders().add("Set-Cookie", "SID=; Path=/; Max-Age=0");
        return null;
    }

    private Map<String, Object> changePwd(Http.Req r) {
        String uid = sessionUid(r);
        String pwd = Crypto.decrypt(need(r, "newpwd"));
        if (pwd.isEmpty())
            throw new ApiError(ERR_INVALID_PARAM, "参数错误: newpwd");
        users.rows.get(uid).put("pwd", pwd);
        users.save();
        xmppAccount(uid, pwd);
        return null;
    }

    /** Only EMAIL accounts: the password is "sent" by writing the mail into outbox.txt in the data folder. */
    private Map<String, Object> findPwd(Http.Req r) throws IOException {
        if (!"EMAIL".equals(need(r, "type")))
            throw new ApiError(ERR_INVALID_PARAM, "参数错误: type");
        String email = need(r, "account");
        Map<String, Object> u = findUser("email", email);
        if (u == null)
            throw new ApiError(ERR_NO_DATA, "该邮箱未注册");
        String mail = "To: " + email + "\nSubject: password\n\nuid " + u.get("uid") + ", password: " + u.get("pwd") + "\n\n";
        Files.write(new File(dataDir, "outbox.txt").toPath(), mail.getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        return null;
    }

    private Map<String, Object> feedback(Http.Req r) {
        Map<String, Object> f = new LinkedHashMap<String, Object>();
        String sid = r.cookies.get("SID");
        Session s = sid == null ? null : sessions.get(sid);
        f.put("uid", s == null ? null : s.uid);
        f.put("category", r.get("category"));
        f.put("content", need(r, "content"));
        f.put("time", System.currentTimeMillis());
        feedback.rows.put(String.valueOf(feedback.nextId(1)), f);
        feedback.save();
        return null;
    }

    // ---------------------------------------------------------------- users

    private Map<String, Object> getUserInfo(Http.Req r) {
        sessionUid(r);
        String field = accountField(need(r, "type"));
        String account = need(r, "account");
        if (field.equals("phone"))
            account = digits(account);
        Map<String, Object> u = findUser(field, account);
        if (u == null)
            throw new ApiError(ERR_NO_DATA, "用户不存在");
        return data(Collections.singletonList(publicUser(u)));
    }

    private Map<String, Object> getMultUserInfo(Http.Req r) {
        sessionUid(r);
        List<Object> out = new ArrayList<Object>();
        for (Object uid : jsonArray(need(r, "uids"))) {
            Map<String, Object> u = users.rows.get(String.valueOf(uid));
            if (u != null)
                out.add(publicUser(u));
        }
        return data(out);
    }

    private Map<String, Object> setUserInfo(Http.Req r) {
        String uid = sessionUid(r);
        Map<String, Object> u = users.rows.get(uid);
        Map<String, Object> changes = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String k = e.getKey();
            if (!java.util.Arrays.asList(SET_INFO_KEYS).contains(k))
                throw new ApiError(ERR_INVALID_PARAM, "参数错误: " + k);
            String v = e.getValue();
            if (k.equals("email")) {
                if (!v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    throw new ApiError(ERR_INVALID_PARAM, "参数错误: email");
                Map<String, Object> other = findUser("email", v);
                if (other != null && !uid.equals(other.get("uid")))
                    throw new ApiError(ERR_DUPLICATE, "此邮箱已被注册使用");
            }
            if (k.equals("sex") && !v.equals("M") && !v.equals("F"))
                throw new ApiError(ERR_INVALID_PARAM, "参数错误: sex");
            if (k.equals("shareLoc") && !v.equals("true") && !v.equals("false"))
                throw new ApiError(ERR_INVALID_PARAM, "参数错误: shareLoc");
            changes.put(k, k.equals("birth") ? Long.valueOf(v) : v);
        }
        u.putAll(changes);
        users.save();
        return null;
    }

    /**
     * Multipart "avatar" (+ "uid"; without it, the session's user). For a uid other than the
     * session's, only while that user has no avatar yet (right after registration, before login).
     */
    private Map<String, Object> setAvatar(Http.Req r) throws IOException {
        String uid = r.get("uid");
        if (uid == null) {
            uid = sessionUid(r);
        } else {
            String sessionUid = null;
            try {
                sessionUid = sessionUid(r);
            } catch (ApiError notLoggedIn) {
                // allowed for a user who has no avatar yet
            }
            if (!users.rows.containsKey(uid))
                throw new ApiError(ERR_NO_DATA, "用户不存在");
            if (!uid.equals(sessionUid) && users.rows.get(uid).get("avatarUri") != null)
                throw new ApiError(ERR_NOT_LOGIN, "未登录或登录已过期");
        }
        Http.Part part = r.files.get("avatar");
        if (part == null || part.data.length == 0)
            throw new ApiError(ERR_INVALID_PARAM, "参数错误: avatar");
        Map<String, Object> u = users.rows.get(uid);
        String old = (String) u.get("avatarUri");
        String uri = "/avatar/" + uid + "_" + System.currentTimeMillis() + ext(part.fileName);
        Files.write(new File(resDir, uri).toPath(), part.data);
        if (old != null)
            new File(resDir, old).delete();
        u.put("avatarUri", uri);
        users.save();
        return data(uri);
    }

    private static String ext(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        String e = dot < 0 ? "" : fileName.substring(dot).toLowerCase();
        return e.matches("\\.[a-z0-9]{1,5}") ? e : ".jpg";
    }

    private Map<String, Object> recommendUsers(Http.Req r) {
        String me = sessionUid(r);
        List<Object> out = new ArrayList<Object>();
        for (Object o : jsonArray(need(r, "accounts"))) {
            String phone = digits(String.valueOf(((Map<?, ?>) o).get("phone")));
            Map<String, Object> u = phone.isEmpty() ? null : findUser("phone", phone);
            if (u != null && !me.equals(u.get("uid")) && !out.contains(u.get("uid")))
                out.add(u.get("uid"));
        }
        return data(out);
    }

    // ---------------------------------------------------------------- photos

    /** Multipart "photo" and "thumb": stored as /photo/<uid>_<n>.<ext> and its /photo/<uid>_<n>_s.<ext> thumbnail. */
    private Map<String, Object> uploadPhoto(Http.Req r) throws IOException {
        String uid = sessionUid(r);
        Http.Part photo = r.files.get("photo");
        Http.Part thumb = r.files.get("thumb");
        if (photo == null || photo.data.length == 0)
            throw new ApiError(ERR_INVALID_PARAM, "参数错误: photo");
        String e = ext(photo.fileName);
        long n = System.currentTimeMillis();
        while (new File(resDir, "photo/" + uid + "_" + n + e).exists())
            n++;
        String name = uid + "_" + n + e;
        String id = String.valueOf(photos.nextId(1));
        Files.write(new File(resDir, "photo/" + name).toPath(), photo.data);
        Files.write(new File(resDir, "photo/" + name.replace(".", "_s.")).toPath(), thumb != null && thumb.data.length > 0 ? thumb.data : photo.data);
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("uid", uid);
        p.put("name", name);
        p.put("url", "/photo/" + name);
        p.put("time", System.currentTimeMillis());
        photos.rows.put(id, p);
        photos.save();
        Map<String, Object> d = new LinkedHashMap<String, Object>();
        d.put("url", "/photo/" + name);
        return data(d);
    }

    private Map<String, Object> deletePhoto(Http.Req r) {
        String uid = sessionUid(r);
        String name = need(r, "photoFileName");
        for (Iterator<Map<String, Object>> it = photos.rows.values().iterator(); it.hasNext(); ) {
            Map<String, Object> p = it.next();
            if (uid.equals(p.get("uid")) && name.equals(p.get("name"))) {
                it.remove();
                photos.save();
                new File(resDir, "photo/" + name).delete();
                new File(resDir, "photo/" + name.replace(".", "_s.")).delete();
                return null;
            }
        }
        throw new ApiError(ERR_NO_DATA, "照片不存在");
    }

    /** A user's photo URIs, newest first, a page at a time. */
    private Map<String, Object> getPhotos(Http.Req r) {
        sessionUid(r);
        String uid = need(r, "uid");
        List<Object> all = new ArrayList<Object>();
        for (Map<String, Object> p : photos.rows.values()) {
            if (uid.equals(p.get("uid")))
                all.add(0, p.get("url"));
        }
        return data(page(all, r));
    }

    // ---------------------------------------------------------------- positions

    private Map<String, Object> uploadLocation(Http.Req r) {
        String uid = sessionUid(r);
        double lat = Double.parseDouble(need(r, "lat"));
        double lon = Double.parseDouble(need(r, "lon"));
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180)
            throw new ApiError(ERR_INVALID_PARAM, "参数错误: lat/lon");
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("uid", uid);
        p.put("lat", lat);
        p.put("lon", lon);
        p.put("updateTime", System.currentTimeMillis());
        positions.rows.put(uid, p);
        positions.save();
        return null;
    }

    /** Positions of the given uids; with time, only those updated within the last time ms. */
    private Map<String, Object> getLocations(Http.Req r) {
        sessionUid(r);
        Long within = r.get("time") == null ? null : Long.valueOf(r.get("time"));
        long now = System.currentTimeMillis();
        List<Object> out = new ArrayList<Object>();
        for (Object uid : jsonArray(need(r, "uids"))) {
            Map<String, Object> p = positions.rows.get(String.valueOf(uid));
            if (p != null && (within == null || now - ((Number) p.get("updateTime")).longValue() <= within))
                out.add(p);
        }
        return list(out);
    }

    /**
     * Users near (lon, lat), nearest first, without the caller and without users who turned
     * location sharing off: within distance metres, updated within time ms, of sex M/F if given.
     * Each entry is {uid, time (last update), distance (metres)}.
     */
    private Map<String, Object> searchUserLocation(Http.Req r) {
        String me = sessionUid(r);
        double lon = Double.parseDouble(need(r, "lon"));
        double lat = Double.parseDouble(need(r, "lat"));
        Double max = r.get("distance") == null ? null : Double.valueOf(r.get("distance"));
        Long within = r.get("time") == null ? null : Long.valueOf(r.get("time"));
        String sex = r.get("sex");
        if (sex != null && !sex.equals("M") && !sex.equals("F"))
            sex = null;
        long now = System.currentTimeMillis();
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : positions.rows.values()) {
            Map<String, Object> u = users.rows.get(p.get("uid"));
            if (u == null || me.equals(p.get("uid")) || "false".equals(u.get("shareLoc")))
                continue;
            if (sex != null && !sex.equals(u.get("sex")))
                continue;
            long time = ((Number) p.get("updateTime")).longValue();
            if (within != null && now - time > within)
                continue;
            double d = distance(lat, lon, num(p.get("lat")), num(p.get("lon")));
            if (max != null && d > max)
                continue;
            Map<String, Object> ul = new LinkedHashMap<String, Object>();
            ul.put("uid", p.get("uid"));
            ul.put("time", time);
            ul.put("distance", Math.round(d * 10) / 10.0);
            found.add(ul);
        }
        found.sort((a, b) -> Double.compare(num(a.get("distance")), num(b.get("distance"))));
        return data(page(found, r));
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- traces

    /** type TRACE; content = encrypted JSON array of traces; answers the new cloud ids in upload order. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> uploadTraces(Http.Req r) {
        String uid = sessionUid(r);
        if (!"TRACE".equals(need(r, "type")))
            throw new ApiError(ERR_INVALID_PARAM, "参数错误: type");
        List<Object> in = jsonArray(need(r, "content"));
        List<Object> ids = new ArrayList<Object>();
        for (Object o : in) {
            Map<String, Object> t = (Map<String, Object>) o;
            if (!(t.get("points") instanceof List))
                throw new ApiError(ERR_INVALID_PARAM, "参数错误: points");
            long id = traces.nextId(1);
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("uid", uid);
            row.put("cloudId", id);
            row.put("startTime", t.get("startTime"));
            row.put("endTime", t.get("endTime"));
            row.put("distance", t.get("distance"));
            row.put("points", t.get("points"));
            traces.rows.put(String.valueOf(id), row);
            ids.add(id);
        }
        traces.save();
        return list(ids);
    }

    /** type TRACE; cloudIds = encrypted JSON array of the ids the device has; answers the caller's other traces. */
    private Map<String, Object> downloadTraces(Http.Req r) {
        String uid = sessionUid(r);
        if (!"TRACE".equals(need(r, "type")))
            throw new ApiError(ERR_INVALID_PARAM, "参数错误: type");
        Set<String> have = new HashSet<String>();
        for (Object o : jsonArray(need(r, "cloudIds")))
            have.add(String.valueOf(o));
        List<Object> out = new ArrayList<Object>();
        for (Map.Entry<String, Map<String, Object>> e : traces.rows.entrySet()) {
            if (uid.equals(e.getValue().get("uid")) && !have.contains(e.getKey())) {
                Map<String, Object> t = new LinkedHashMap<String, Object>(e.getValue());
                t.remove("uid");
                out.add(t);
            }
        }
        return list(out);
    }
}
