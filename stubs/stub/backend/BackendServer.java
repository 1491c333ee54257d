// Stand-in for the app's backend server (accounts, SMS codes, WeChat sign-in, courses, banners, prices,
// WeChat Pay orders, VIP codes, coupons, WeChat QR image, a silent placeholder clip at each course's video URL):
// a small in-memory HTTP server on 127.0.0.1.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static final class User {
        String userId, userNickName = "", defaultNickName;
        int userSex;
        long userValidityTime;
        boolean allOneVip;
        transient String coupon;
    }

    private static final class Code {
        final int days;
        final boolean expired;
        String usedBy;
        Code(int days, boolean expired) { this.days = days; this.expired = expired; }
    }

    private static final class Order {
        final String userId;
        final JsonObject tier;
        boolean paid;
        Order(String userId, JsonObject tier) { this.userId = userId; this.tier = tier; }
    }

    private final HttpServer http;
    private final JsonObject catalogue;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // token -> userId
    private final Map<String, String> phones = new HashMap<>(); // phone -> userId
    private final Map<String, String> wechat = new HashMap<>(); // authCode -> userId
    private final Map<String, String> sms = new HashMap<>();    // phone -> unused SMS code
    private final Map<String, Code> vipCodes = new HashMap<>();
    private final Map<String, Code> coupons = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private int nextUserId = 10001;

    private BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("catalogue.json")) {
            catalogue = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Backend stand-in running at " + server.baseUrl());
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    // ---- test hooks ----

    public synchronized String lastSmsCode(String phone) { return sms.get(phone); }

    public synchronized void addVipCode(String code, int days, boolean expired) { vipCodes.put(code, new Code(days, expired)); }

    public synchronized void addCoupon(String code, boolean expired) { coupons.put(code, new Code(0, expired)); }

    /**
     * Here payment is only recorded through this call. A real server learns of payment from WeChat
     * Pay's payment notification, and this stub has no path that receives one.
     */
    public synchronized void payOrder(String orderId) {
        Order order = orders.get(orderId);
        if (order == null || order.paid) return;
        order.paid = true;
        User user = users.get(order.userId);
        if (user != null) extend(user, order.tier.get("afpDays").getAsInt());
    }

    // ---- protocol ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        if (path.startsWith("img/")) {
            String name = path.substring(4);
            InputStream in = name.matches("[A-Za-z0-9_]+\\.png") ? BackendServer.class.getResourceAsStream(name) : null;
            if (in == null) send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            else try (in) { send(ex, 200, "image/png", in.readAllBytes()); }
            return;
        }
        if (path.startsWith("video/")) {
            boolean listed = false;
            for (JsonElement e : catalogue.getAsJsonArray("courses")) listed |= e.getAsJsonObject().get("courseVideoUrl").getAsString().equals(path);
            if (listed) send(ex, 200, "audio/wav", silence(20));
            else send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            return;
        }
        JsonObject answer = answer(path, params(ex));
        if (answer == null) send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        else send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(UTF_8));
    }

    private JsonObject answer(String path, Map<String, String> p) {
        User user = user(p);
        switch (path) {
            case "sms/send": {
                String phone = p.get("phone");
                if (phone.isEmpty()) return result(400, "手机号为空");
                String code = String.format("%06d", RANDOM.nextInt(1_000_000));
                sms.put(phone, code);
                // The code is printed to standard output and kept for lastSmsCode, and no text
                // message is sent to the phone.
                System.out.println("SMS " + phone + ": " + code);
                return result(200, "ok");
            }
            case "login/phone": {
                String phone = p.get("phone"), code = sms.get(phone);
                if (phone.isEmpty() || code == null || !code.equals(p.get("smsCode"))) return result(400, "验证码错误");
                sms.remove(phone);
                return login(phones.computeIfAbsent(phone, k -> newUser("用户" + last4(phone))));
            }
            case "login/wechat": {
                String authCode = p.get("authCode");
                if (authCode.isEmpty()) return result(400, "授权码为空");
                // Any non-empty authCode is accepted, and each new one makes a new user, while a
                // repeated code returns the same user. Real WeChat sign-in trades the one-time
                // code with WeChat for the account's openid, so fresh codes from the same WeChat
                // account reach the same user, and a reused code is refused.
                return login(wechat.computeIfAbsent(authCode, k -> newUser(null)));
            }
            case "user/info":
                return user == null ? result(401, "重新登录") : userInfo(user, "ok");
            case "user/update": {
                if (user == null) return result(401, "重新登录");
                if (!p.get("nickname").isEmpty()) user.userNickName = user.defaultNickName = p.get("nickname");
                if (p.get("sex").equals("男")) user.userSex = 1;
                else if (p.get("sex").equals("女")) user.userSex = 2;
                return userInfo(user, "ok");
            }
            case "user/delete": {
                if (user == null) return result(502, "502");
                users.remove(user.userId);
                tokens.values().removeIf(user.userId::equals);
                phones.values().removeIf(user.userId::equals);
                wechat.values().removeIf(user.userId::equals);
                return result(200, "ok");
            }
            case "course/list": {
                JsonObject dataList = new JsonObject();
                dataList.add("data", catalogue("courses", "courseCoverImageUrl", "courseVideoUrl"));
                return result(200, "ok", "dataList", dataList);
            }
            case "banner/list":
                return result(200, "ok", "data", catalogue("banners", "bannerImageUrl"));
            case "price/list":
                return result(200, "ok", "data", catalogue("prices"));
            case "order/create": {
                if (user == null) return result(401, "重新登录");
                JsonObject tier = null;
                for (JsonElement e : catalogue.getAsJsonArray("prices"))
                    if (e.getAsJsonObject().get("afpId").getAsString().equals(p.get("productId"))) tier = e.getAsJsonObject();
                if (tier == null) return result(404, "商品不存在");
                String orderId = "o" + random(8);
                orders.put(orderId, new Order(user.userId, tier));
                JsonObject data = new JsonObject();
                data.addProperty("orderId", orderId);
                // These payment fields are a placeholder app id, a fixed partner id and random
                // hex, so the WeChat SDK cannot pay with them. A real server gets prepayid from
                // WeChat Pay's order API and signs the fields with its merchant key.
                data.addProperty("appid", "YOUR_WECHAT_APP_ID");
                data.addProperty("partnerid", "1900000000");
                data.addProperty("prepayid", "wx" + random(14));
                data.addProperty("noncestr", random(16));
                data.addProperty("sign", random(16).toUpperCase());
                JsonObject answer = result(200, "ok", "data", data);
                answer.addProperty("timeStamp", System.currentTimeMillis() / 1000);
                return answer;
            }
            case "code/vip": {
                if (user == null) return result(401, "重新登录");
                String text = p.get("code");
                if (!text.matches("[A-Za-z0-9]{9,}")) return result(502, "兑换码错误");
                Code code = vipCodes.get(text);
                JsonObject refused = refusal(code);
                if (refused != null) return refused;
                code.usedBy = user.userId;
                extend(user, code.days);
                return userInfo(user, "兑换成功");
            }
            case "code/coupon": {
                if (user == null) return result(401, "重新登录");
                if (user.coupon != null) return result(502, "已兑换过优惠券");
                Code code = coupons.get(p.get("code"));
                JsonObject refused = refusal(code);
                if (refused != null) return refused;
                code.usedBy = user.userId;
                user.coupon = p.get("code");
                return userInfo(user, "兑换成功");
            }
            case "wx/qrcode": {
                JsonObject data = new JsonObject();
                data.addProperty("wxQrcodeUrl", baseUrl() + "img/wx_qrcode.png");
                return result(200, "ok", "data", data);
            }
            default:
                return null;
        }
    }

    private static JsonObject refusal(Code code) {
        if (code == null) return result(2404, "兑换码不存在");
        if (code.usedBy != null) return result(2402, "兑换码已被使用");
        if (code.expired) return result(2401, "兑换码已过期");
        return null;
    }

    private User user(Map<String, String> p) {
        String userId = p.get("userId");
        return userId.equals(tokens.get(p.get("token"))) ? users.get(userId) : null;
    }

    private String newUser(String defaultNickName) {
        User user = new User();
        user.userId = String.valueOf(nextUserId++);
        user.defaultNickName = defaultNickName != null ? defaultNickName : "微信用户" + last4(user.userId);
        users.put(user.userId, user);
        return user.userId;
    }

    private JsonObject login(String userId) {
        String token = random(16);
        tokens.put(token, userId);
        JsonObject data = new JsonObject();
        data.addProperty("userId", userId);
        data.addProperty("token", token);
        return result(200, "ok", "data", data);
    }

    private static JsonObject userInfo(User user, String msg) {
        JsonObject answer = result(200, msg, "data", GSON.toJsonTree(user));
        answer.addProperty("isVip", user.allOneVip || user.userValidityTime > System.currentTimeMillis());
        return answer;
    }

    /** Adds days of VIP from max(now, current validity); -1 days = forever. */
    private static void extend(User user, int days) {
        if (days < 0) user.allOneVip = true;
        else user.userValidityTime = Math.max(System.currentTimeMillis(), user.userValidityTime) + days * DAY_MS;
    }

    /** A copy of a catalogue list, with its relative URL fields made absolute. */
    private JsonArray catalogue(String key, String... urlFields) {
        JsonArray list = catalogue.getAsJsonArray(key).deepCopy();
        for (JsonElement e : list)
            for (String field : urlFields) e.getAsJsonObject().addProperty(field, baseUrl() + e.getAsJsonObject().get(field).getAsString());
        return list;
    }

    private static JsonObject result(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static JsonObject result(int code, String msg, String key, JsonElement value) {
        JsonObject answer = result(code, msg);
        answer.add(key, value);
        return answer;
    }

    /** The placeholder clip served at each course's video URL: seconds of µ-law (WAV format 7) silence, 8 kHz mono. */
    private static byte[] silence(int seconds) {
        int rate = 8000, size = rate * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(US_ASCII)).putInt(16)
                .putShort((short) 7).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(US_ASCII)).putInt(size);
        Arrays.fill(wav.array(), 44, 44 + size, (byte) 0xFF);
        return wav.array();
    }

    private static String last4(String s) { return s.substring(Math.max(0, s.length() - 4)); }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Query and form-encoded body parameters merged; a missing parameter reads as "". */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>() {
            @Override public String get(Object key) { return getOrDefault(key, ""); }
        };
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String raw : new String[] {ex.getRequestURI().getRawQuery(), body}) {
            if (raw == null || raw.isEmpty()) continue;
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return p;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
