// Stand-in backend of the other version (com.elnorex.phonelocation): the pk10 client's API, the payment notice, and the geocoder of api.map.baidu.com.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * POST /pk10/{Name} with a JSON body, as the pk10 client sends it; every reply is
 * {"head":{"resultCode","resultMsg"},"data":...}, resultCode "0" on success. Login answers the
 * session in the header X-Pk10-Session, which later requests send back. Codes: 1 bad input,
 * 2 not logged in, 3 already registered, 4 no such plan or order, 5 no position for the number,
 * 9 unknown request. Data (stubs.data): pl_users (password stored salted over the client's
 * encoding), pl_orders, pl_positions (the last position uploaded per number). The VIP plans are
 * fixed below; VIP time comes only from orders the payment service reports paid at
 * POST /pk10/notify/alipay. On port 80: GET /geocoder?address=... answers a region's position
 * from a small table of cities.
 */
final class PhoneLocationApi {
    private static final String SESSION = "X-Pk10-Session";
    private static final String NOTIFY_URL = "http://127.0.0.1:" + Integer.getInteger("stubs.apiPort", 18080) + "/pk10/notify/alipay";
    /** viptypeno, name, price, days */
    private static final Object[][] PLANS = {
            {"101", "月度会员", 10.0, 30},
            {"102", "年度会员", 20.0, 365},
    };
    /** city, latitude, longitude */
    private static final Object[][] CITIES = {
            {"北京", 39.915, 116.404}, {"上海", 31.230, 121.474}, {"天津", 39.084, 117.201},
            {"重庆", 29.563, 106.551}, {"广州", 23.129, 113.264}, {"深圳", 22.543, 114.058},
            {"杭州", 30.274, 120.155}, {"南京", 32.060, 118.797}, {"成都", 30.573, 104.066},
            {"武汉", 30.593, 114.305},
    };

    private final Table users, orders, positions;
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    private PhoneLocationApi(File dataDir) throws IOException {
        users = new Table(dataDir, "pl_users");
        orders = new Table(dataDir, "pl_orders");
        positions = new Table(dataDir, "pl_positions");
    }

    static void register(HttpServer api, HttpServer port80, File dataDir) throws IOException {
        PhoneLocationApi a = new PhoneLocationApi(dataDir);
        api.createContext("/pk10/", a::handle);
        port80.createContext("/geocoder", PhoneLocationApi::geocoder);
    }

    private static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/pk10/".length());
        try {
            if (name.equals("notify/alipay")) {
                Http.sendText(ex, 200, "text/plain; charset=utf-8", alipayNotify(new Http.Req(ex)));
                return;
            }
            String text = new String(Http.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, Object> in = text.trim().isEmpty() ? new HashMap<String, Object>() : (Map<String, Object>) Json.parse(text);
            Object data;
            synchronized (this) {
                data = call(name, in, ex);
            }
            reply(ex, "0", "成功", data);
        } catch (Fail f) {
            reply(ex, f.code, f.getMessage(), null);
        } catch (RuntimeException e) {
            reply(ex, "1", "参数错误", null);
        }
    }

    private Object call(String name, Map<String, Object> in, HttpExchange ex) {
        switch (name) {
            case "Register":
                return register(in);
            case "Login":
                return login(in, ex);
            case "VipInfo":
                return vipInfo(user(ex));
            case "VipList":
                return vipList();
            case "Pay":
                return pay(user(ex), in);
            case "LocationAdd":
                return locationAdd(user(ex), in);
            case "LocationQuery":
                user(ex);
                return locationQuery(in);
            default:
                throw new Fail("9", "不支持的请求");
        }
    }

    private static void reply(HttpExchange ex, String code, String msg, Object data) throws IOException {
        Map<String, Object> head = new LinkedHashMap<String, Object>();
        head.put("resultCode", code);
        head.put("resultMsg", msg);
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("head", head);
        out.put("data", data);
        Http.sendJson(ex, out);
    }

    private static String str(Map<String, Object> in, String key) {
        Object v = in.get(key);
        return v == null ? "" : v.toString().trim();
    }

    private Map<String, Object> user(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst(SESSION);
        String username = token == null ? null : sessions.get(token);
        if (username == null)
            throw new Fail("2", "请先登录");
        return users.rows.get(username);
    }

    private String hash(String salt, String encoded) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + encoded).getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d)
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Object register(Map<String, Object> in) {
        String username = str(in, "username"), password = str(in, "password");
        if (!username.matches("1[3-9]\\d{9}") || password.isEmpty())
            throw new Fail("1", "用户名或密码格式错误");
        if (users.rows.containsKey(username))
            throw new Fail("3", "该手机号已注册");
        String salt = Long.toHexString(random.nextLong());
        Map<String, Object> u = new LinkedHashMap<String, Object>();
        u.put("userid", String.valueOf(nextUserId()));
        u.put("username", username);
        u.put("salt", salt);
        u.put("password", hash(salt, password));
        u.put("vipstart", 0L);
        u.put("vipend", 0L);
        u.put("created", System.currentTimeMillis());
        users.rows.put(username, u);
        users.save();
        return null;
    }

    private long nextUserId() {
        long max = 10000;
        for (Map<String, Object> u : users.rows.values())
            max = Math.max(max, Long.parseLong(u.get("userid").toString()));
        return max + 1;
    }

    private Object login(Map<String, Object> in, HttpExchange ex) {
        Map<String, Object> u = users.rows.get(str(in, "username"));
        if (u == null || !hash(u.get("salt").toString(), str(in, "password")).equals(u.get("password")))
            throw new Fail("1", "用户名或密码错误");
        String token = UUID.randomUUID().toString();
        sessions.put(token, u.get("username").toString());
        ex.getResponseHeaders().set(SESSION, token);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("userid", u.get("userid"));
        return data;
    }

    private static long num(Object v) {
        return v == null ? 0 : ((Number) v).longValue();
    }

    private static String time(long ms) {
        return ms == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private Object vipInfo(Map<String, Object> u) {
        long start = num(u.get("vipstart")), end = num(u.get("vipend"));
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("vip", end > System.currentTimeMillis());
        data.put("starttime", time(start));
        data.put("endtime", time(end));
        return data;
    }

    private static Object[] plan(String viptypeno) {
        for (Object[] p : PLANS)
            if (p[0].equals(viptypeno))
                return p;
        throw new Fail("4", "没有该会员类型");
    }

    private Object vipList() {
        List<Object> types = new ArrayList<Object>();
        for (Object[] p : PLANS) {
            Map<String, Object> t = new LinkedHashMap<String, Object>();
            t.put("viptypeno", p[0]);
            t.put("viptypename", p[1]);
            t.put("viptypecurrentprice", p[2]);
            types.add(t);
        }
        Map<String, Object> list = new LinkedHashMap<String, Object>();
        list.put("vipTypList", types);
        List<Object> data = new ArrayList<Object>();
        data.add(list);
        return data;
    }

    private Object pay(Map<String, Object> u, Map<String, Object> in) {
        Object[] p = plan(str(in, "viptypeno"));
        String platform = str(in, "payplatformno");
        if (!platform.equals("1000") && !platform.equals("2000"))
            throw new Fail("1", "不支持的支付方式");
        String orderno = "PL" + System.currentTimeMillis() + (100 + random.nextInt(900));
        String amount = String.format("%.2f", (Double) p[2]);
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("orderno", orderno);
        o.put("username", u.get("username"));
        o.put("viptypeno", p[0]);
        o.put("amount", amount);
        o.put("payplatformno", platform);
        o.put("paid", false);
        o.put("created", System.currentTimeMillis());
        orders.rows.put(orderno, o);
        orders.save();
        String payorder;
        if (platform.equals("1000")) {
            payorder = "app_id=stand-in&out_trade_no=" + enc(orderno) + "&total_amount=" + amount
                    + "&subject=" + enc(p[1].toString()) + "&notify_url=" + enc(NOTIFY_URL);
        } else {
            Map<String, Object> w = new LinkedHashMap<String, Object>();
            w.put("appid", "stand-in");
            w.put("partnerid", "stand-in");
            w.put("prepayid", orderno);
            w.put("noncestr", Long.toHexString(random.nextLong()));
            w.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            w.put("package", "Sign=WXPay");
            w.put("sign", hash(orderno, amount));
            payorder = Json.write(w);
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("payplatformno", platform);
        data.put("payorder", payorder);
        return data;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The payment service's notice that an order was paid: the buyer's VIP time grows by the plan's days. */
    private synchronized String alipayNotify(Http.Req r) {
        Map<String, Object> o = orders.rows.get(r.get("out_trade_no"));
        if (o == null || !"TRADE_SUCCESS".equals(r.get("trade_status")) || !o.get("amount").equals(r.get("total_amount")))
            return "fail";
        if (!Boolean.TRUE.equals(o.get("paid"))) {
            Map<String, Object> u = users.rows.get(o.get("username").toString());
            long now = System.currentTimeMillis();
            long start = Math.max(now, num(u.get("vipend")));
            if (num(u.get("vipend")) < now)
                u.put("vipstart", now);
            u.put("vipend", start + ((Integer) plan(o.get("viptypeno").toString())[3]) * 24L * 3600 * 1000);
            o.put("paid", true);
            o.put("paidtime", now);
            users.save();
            orders.save();
        }
        return "success";
    }

    private Object locationAdd(Map<String, Object> u, Map<String, Object> in) {
        String phone = str(in, "phone");
        if (!phone.matches("1[3-9]\\d{9}"))
            throw new Fail("1", "手机号码错误");
        double lat = Double.parseDouble(str(in, "latitude")), lng = Double.parseDouble(str(in, "longitude"));
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180)
            throw new Fail("1", "位置错误");
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("phone", phone);
        p.put("net", str(in, "net"));
        p.put("latitude", str(in, "latitude"));
        p.put("longitude", str(in, "longitude"));
        p.put("updateTime", System.currentTimeMillis());
        p.put("uploader", u.get("username"));
        positions.rows.put(phone, p);
        positions.save();
        return null;
    }

    private Object locationQuery(Map<String, Object> in) {
        Map<String, Object> p = positions.rows.get(str(in, "phone"));
        if (p == null)
            throw new Fail("5", "该号码未使用过本软件");
        Map<String, Object> data = new LinkedHashMap<String, Object>(p);
        data.remove("uploader");
        return data;
    }

    /** A region's position: the table city named in the address (the longest name that fits). */
    private static void geocoder(HttpExchange ex) throws IOException {
        String address = new Http.Req(ex).get("address");
        Object[] hit = null;
        if (address != null)
            for (Object[] c : CITIES)
                if (address.contains(c[0].toString()) && (hit == null || c[0].toString().length() > hit[0].toString().length()))
                    hit = c;
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (hit == null) {
            out.put("status", "NO_RESULT");
        } else {
            Map<String, Object> loc = new LinkedHashMap<String, Object>();
            loc.put("lng", hit[2]);
            loc.put("lat", hit[1]);
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("location", loc);
            result.put("level", "城市");
            out.put("status", "OK");
            out.put("result", result);
        }
        Http.sendJson(ex, out);
    }
}
