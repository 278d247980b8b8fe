// Stand-in for the SDK's server, used only by the tests and the example.
package sdkserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.*;

public class SdkServer {

    private static final Object NOT_FOUND = new Object();
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");

    private final SecureRandom random = new SecureRandom();
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final HttpServer http;
    private final String base;
    private final Path fileDir;
    private final String cpId;
    private final List<JSONObject> notices = new ArrayList<>();
    private final List<JSONObject> faq = new ArrayList<>();
    private final List<JSONObject> payTypes = new ArrayList<>();
    private final Map<String, JSONObject> places = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Account> resetTokens = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Topic> topics = new ArrayList<>(); // most recently updated first
    private final List<String> records = new ArrayList<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();
    private final Map<String, String> failNext = new HashMap<>();
    private boolean noNotices;
    private String lastOrderSn;
    private long seq;

    static class Account {
        int id, tourist;
        String mobile, email, password, nickname, token;
    }

    static class Order {
        int userId, status = 1;
        String sn, wares, spend, createdAt;
    }

    static class Topic {
        int id, userId;
        String status;
        final List<JSONObject> messages = new ArrayList<>();
    }

    @SuppressWarnings("serial")
    static class Fail extends RuntimeException {
        Fail(String msg) {
            super(msg);
        }
    }

    private SdkServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        fileDir = Files.createTempDirectory("sdkserver-files");
        JSONObject seed;
        try (InputStream in = SdkServer.class.getResourceAsStream("/sdkserver/seed.json")) {
            seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        cpId = seed.getString("cp_id");
        addAll(notices, seed.getJSONArray("notices"));
        notices.sort((a, b) -> b.getString("pushed_at").compareTo(a.getString("pushed_at")));
        addAll(faq, seed.getJSONArray("faq"));
        addAll(payTypes, seed.getJSONArray("paycontroll"));
        JSONObject place = seed.getJSONObject("place");
        if (place != null) for (String key : place.keySet()) places.put(key, place.getJSONObject(key));
        for (Object each : seed.getJSONArray("accounts")) {
            JSONObject a = (JSONObject) each;
            Account acc = newAccount(a.getString("nickname"), 0, a.getString("mobile"));
            acc.email = a.getString("email");
            acc.password = a.getString("password");
        }
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static SdkServer start(int port) {
        try {
            SdkServer server = new SdkServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start sdk server on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public synchronized void markPaid(String orderSn) {
        order(orderSn).status = 2;
    }

    public synchronized void setPayTypesOn(String... payCodes) {
        List<String> on = Arrays.asList(payCodes);
        for (JSONObject type : payTypes) type.put("isOn", on.contains(type.getString("payCode")));
    }

    public synchronized void reply(int threadId, String text) {
        for (Topic t : topics) {
            if (t.id == threadId) {
                addMessage(t, text, null, "客服", 1, "replied");
                return;
            }
        }
    }

    public synchronized void setPlaceNotice(String place, String title, String content) {
        if (title == null) places.remove(place);
        else places.put(place, obj("id", 1000 + places.size(), "title", title, "content", content, "pushed_at", now()));
    }

    /** The next request to path fails with msg. */
    public synchronized void failNext(String path, String msg) {
        failNext.put(path, msg);
    }

    public synchronized void setNoNotices(boolean none) {
        noNotices = none;
    }

    public synchronized List<String> records() {
        return new ArrayList<>(records);
    }

    public synchronized Map<String, String> lastParams(String path) {
        Map<String, String> params = lastParams.get(path);
        return params == null ? null : new LinkedHashMap<>(params);
    }

    public synchronized String lastOrderSn() {
        return lastOrderSn;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring(7));
                return;
            }
            Map<String, String> p = new LinkedHashMap<>();
            List<String> files = new ArrayList<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.toLowerCase().startsWith("multipart/form-data");
            if (multipart) parseMultipart(body, type, p, files);
            else parseForm(new String(body, StandardCharsets.UTF_8), p);
            if (path.equals("/pay/page")) {
                send(ex, 200, "text/html; charset=utf-8", payPage(p.get("order_sn")));
                return;
            }
            JSONObject answer;
            try {
                Object data = route(path, p, files);
                answer = data == NOT_FOUND ? obj("code", 404, "msg", "接口不存在", "data", null)
                        : obj("code", 0, "msg", "ok", "data", data);
            } catch (Fail f) {
                answer = obj("code", 1, "msg", f.getMessage(), "data", null);
            }
            send(ex, answer.getIntValue("code") == 404 ? 404 : 200, "application/json; charset=utf-8",
                    JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "服务器错误".getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized Object route(String path, Map<String, String> p, List<String> files) {
        if (!path.startsWith("/api/")) return NOT_FOUND;
        lastParams.put(path, p);
        String fail = failNext.remove(path);
        if (fail != null) throw new Fail(fail);
        String token = text(p, "TOKEN");
        Account me = token.isEmpty() ? null : find(a -> token.equals(a.token));
        String mobile = text(p, "mobile");
        switch (path) {
            case "/api/user/login": {
                String name = text(p, "username");
                return login(must(find(x -> (name.equals(x.mobile) || name.equals(x.email))
                        && x.password != null && x.password.equals(p.get("password"))), "账号或密码错误"), 0);
            }
            case "/api/user/tourist": {
                String id = text(p, "id").isEmpty() ? "0" : p.get("id");
                if (id.equals("0")) {
                    Account a = newAccount(null, 1, null);
                    a.nickname = "游客" + a.id;
                    return login(a, 0);
                }
                if (!md5("/api/user/tourist" + id + cpId).equals(p.get("sign"))) throw new Fail("签名错误");
                Account a = find(x -> String.valueOf(x.id).equals(id) && x.tourist == 1);
                return login(must(a, "游客账号不存在"), 0);
            }
            case "/api/user/sms_login": {
                checkCode(mobile, p.get("code"));
                Account a = byMobile(mobile);
                if (a != null) return login(a, 0);
                return login(newAccount("玩家" + mobile.substring(Math.max(0, mobile.length() - 4)), 0, mobile), 1);
            }
            case "/api/user/auto_login":
                return user(need(me), 0);
            case "/api/user/send_code": {
                if (!mobile.matches("1\\d{10}")) throw new Fail("手机号格式错误");
                if ("1".equals(p.get("check")) && byMobile(mobile) != null) throw new Fail("该手机号已被绑定");
                String code = String.format("%04d", random.nextInt(10000));
                smsCodes.put(mobile, code);
                System.out.println("[sdk-server] sms code for " + mobile + ": " + code);
                return null;
            }
            case "/api/user/verify_code": {
                checkCode(mobile, p.get("code"));
                return resetToken(must(byMobile(mobile), "该手机号未注册"));
            }
            case "/api/user/email_code": {
                Account a = must(find(x -> text(p, "email").equals(x.email)), "该邮箱未绑定账号");
                String reset = resetToken(a);
                System.out.println("[sdk-server] reset token for " + a.email + ": " + reset);
                return reset;
            }
            case "/api/user/reset_password":
                return resetPassword(p, me, mobile);
            case "/api/user/update_password":
                if (!text(p, "old_password").equals(need(me).password)) throw new Fail("旧密码错误");
                me.password = password(p.get("new_password"));
                return null;
            case "/api/user/nickname":
                need(me);
                if (text(p, "nickname").trim().isEmpty()) throw new Fail("昵称不能为空");
                me.nickname = p.get("nickname").trim();
                return null;
            case "/api/notice/list":
                return page(noNotices ? new ArrayList<>() : notices, p);
            case "/api/notice/detail":
                for (JSONObject n : notices) if (n.getString("id").equals(p.get("id"))) return n;
                throw new Fail("公告不存在");
            case "/api/notice/place":
                return obj("place", places.get(p.get("place")));
            case "/api/pay/order":
                return createOrder(p, need(me));
            case "/api/pay/pay":
                return obj("pay_type", p.get("pay_type"), "trans_id", "T" + System.currentTimeMillis() + (++seq),
                        "pay_url", base + "/pay/page?order_sn=" + order(p.get("order_sn")).sn);
            case "/api/pay/status":
                return String.valueOf(order(p.get("order_sn")).status);
            case "/api/pay/orders": {
                need(me);
                List<JSONObject> list = new ArrayList<>();
                for (Order o : orders.values()) {
                    if (o.userId == me.id) list.add(0, obj("order_sn", o.sn, "wares_name", o.wares,
                            "spend", o.spend, "created_at", o.createdAt, "status", o.status));
                }
                return list;
            }
            case "/api/feedback/submit":
                return submitFeedback(p, files, need(me));
            case "/api/feedback/list": {
                need(me);
                List<JSONObject> list = new ArrayList<>();
                for (Topic t : topics) if (t.userId == me.id) list.add(feedbackJson(t, t.messages.get(0)));
                return page(list, p);
            }
            case "/api/feedback/detail": {
                Topic t = topic(p.get("id"), need(me));
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject m : t.messages) list.add(feedbackJson(t, m));
                return list;
            }
            case "/api/faq/list":
                return page(faq, p);
            case "/api/stat/login":
                return record(p, "login", "user_id", "server_name");
            case "/api/stat/event":
                return record(p, "event", "type", "event", "user_id");
            case "/api/stat/session":
                return record(p, "session", "start", "duration", "user_id");
            default:
                return NOT_FOUND;
        }
    }

    private Object resetPassword(Map<String, String> p, Account me, String mobile) {
        if (p.containsKey("new_password")) {
            must(resetTokens.remove(text(p, "code")), "验证码错误").password = password(p.get("new_password"));
            return null;
        }
        checkCode(mobile, p.get("code"));
        String password = password(p.get("password"));
        Account owner = byMobile(mobile);
        if (me != null && me.tourist == 1) {
            if (owner != null && owner != me) throw new Fail("该手机号已被绑定");
            me.mobile = mobile;
            me.tourist = 0;
            me.password = password;
        } else {
            must(owner, "该手机号未注册").password = password;
        }
        return null;
    }

    private Object createOrder(Map<String, String> p, Account me) {
        String sign = md5(me.token + cpId + text(p, "cp_order_sn") + text(p, "return_url") + text(p, "spend"));
        if (!sign.equals(p.get("sign"))) throw new Fail("签名错误");
        Order o = new Order();
        o.sn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++seq);
        o.userId = me.id;
        o.wares = p.get("wares_name");
        o.spend = p.get("spend");
        o.createdAt = now();
        orders.put(o.sn, o);
        lastOrderSn = o.sn;
        JSONArray types = new JSONArray();
        for (JSONObject type : payTypes) types.add(type.clone());
        return obj("order_sn", o.sn, "paycontroll", types);
    }

    private Object submitFeedback(Map<String, String> p, List<String> files, Account me) {
        if (text(p, "content").trim().isEmpty() && files.isEmpty()) throw new Fail("请填写反馈内容");
        String id = text(p, "id");
        Topic t;
        if (id.isEmpty() || id.equals("-1")) {
            t = new Topic();
            t.id = topics.size() + 1;
            t.userId = me.id;
        } else {
            t = topic(id, me);
        }
        JSONObject m = addMessage(t, p.get("content"), files.isEmpty() ? null : String.join(",", files),
                me.nickname, 0, "needreply");
        for (String key : new String[]{"type", "qq", "mobile", "game_name", "ganme_server", "game_nickname"}) {
            if (p.containsKey(key)) m.put(key, p.get(key));
        }
        return feedbackJson(t, m);
    }

    private JSONObject addMessage(Topic t, String content, String files, String operator, int operatorId,
                                  String status) {
        JSONObject m = obj("content", content, "files", files, "created_at", now(),
                "operator", operator, "operator_id", operatorId);
        t.messages.add(m);
        t.status = status;
        topics.remove(t);
        topics.add(0, t);
        return m;
    }

    private JSONObject feedbackJson(Topic t, JSONObject m) {
        String updatedAt = t.messages.get(t.messages.size() - 1).getString("created_at");
        return obj("id", t.id, "content", m.getString("content"), "files", m.getString("files"),
                "created_at", m.getString("created_at"), "updated_at", updatedAt, "status", t.status,
                "operator", m.getString("operator"), "operator_id", m.getIntValue("operator_id"));
    }

    private Topic topic(String id, Account me) {
        for (Topic t : topics) if (String.valueOf(t.id).equals(id) && t.userId == me.id) return t;
        throw new Fail("反馈不存在");
    }

    private Order order(String sn) {
        return must(sn == null ? null : orders.get(sn), "订单不存在");
    }

    private Object record(Map<String, String> p, String kind, String... keys) {
        StringBuilder line = new StringBuilder(kind);
        for (String key : keys) line.append(' ').append(key).append('=').append(p.get(key));
        records.add(line.toString());
        return null;
    }

    private static List<JSONObject> page(List<JSONObject> all, Map<String, String> p) {
        int size = Math.max(1, number(p.get("pagesize"), 10));
        int from = Math.min(all.size(), (Math.max(1, number(p.get("page"), 1)) - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private Account newAccount(String nickname, int tourist, String mobile) {
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.nickname = nickname;
        a.tourist = tourist;
        a.mobile = mobile;
        accounts.add(a);
        return a;
    }

    private JSONObject login(Account a, int isRegister) {
        a.token = newToken();
        return user(a, isRegister);
    }

    private static JSONObject user(Account a, int isRegister) {
        return obj("id", String.valueOf(a.id), "token", a.token, "nickname", a.nickname, "mobile", a.mobile,
                "email", a.email, "avatar", null, "is_tourist", a.tourist, "is_register", isRegister, "level", 1);
    }

    private String resetToken(Account a) {
        String token = newToken();
        resetTokens.put(token, a);
        return token;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private void checkCode(String mobile, String code) {
        if (code == null || !code.equals(smsCodes.get(mobile))) throw new Fail("验证码错误");
    }

    private static String password(String password) {
        if (password == null || password.isEmpty()) throw new Fail("密码不能为空");
        return password;
    }

    private static Account need(Account me) {
        return must(me, "登录已失效，请重新登录");
    }

    private static <T> T must(T value, String failure) {
        if (value == null) throw new Fail(failure);
        return value;
    }

    private Account find(Predicate<Account> test) {
        for (Account a : accounts) if (test.test(a)) return a;
        return null;
    }

    private Account byMobile(String mobile) {
        return find(a -> mobile.equals(a.mobile));
    }

    private synchronized byte[] payPage(String sn) {
        Order o = sn == null ? null : orders.get(sn);
        String body = o == null ? "订单不存在" : "订单 " + o.sn + "：" + o.wares + "，" + o.spend;
        String html = "<html><meta charset=\"utf-8\"><body><p>" + body + "</p></body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = fileDir.resolve(name);
        String type = URLConnection.guessContentTypeFromName(name);
        if (name.matches("[A-Za-z0-9._-]+") && Files.isRegularFile(file)) {
            send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parseForm(String body, Map<String, String> p) throws IOException {
        if (body == null || body.isEmpty()) return;
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            p.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private void parseMultipart(byte[] body, String type, Map<String, String> p, List<String> files)
            throws IOException {
        Matcher bm = BOUNDARY.matcher(type);
        if (!bm.find()) return;
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int pos = indexOf(body, delimiter, 0); pos >= 0; ) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start + 2);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start + 2, headerEnd - start - 2, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = null, filename = null;
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:")) continue;
                Matcher n = NAME.matcher(line.substring(line.indexOf(':') + 1));
                if (n.find()) name = n.group(1);
                Matcher f = FILENAME.matcher(line);
                if (f.find()) filename = f.group(1);
            }
            if (name != null && filename == null) {
                p.put(name, new String(content, StandardCharsets.UTF_8));
            } else if (name != null && !(filename.isEmpty() && content.length == 0)) {
                String stored;
                synchronized (this) {
                    stored = (++seq) + "_" + filename.replaceAll("[^A-Za-z0-9._-]", "_");
                }
                Files.write(fileDir.resolve(stored), content);
                files.add(base + "/files/" + stored);
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) if (data[i + j] != target[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static void addAll(List<JSONObject> target, JSONArray source) {
        for (int i = 0; source != null && i < source.size(); i++) target.add(source.getJSONObject(i));
    }

    private static String text(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
