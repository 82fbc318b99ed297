package stubserver;

import com.evbedor.category.utils.Aes;
import com.evbedor.category.utils.MD5Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's backend, which can't be had here; not part of the app. It serves the
 * protocol that JVolleyUtils and RequestEntity speak: a POST of the RequestEntity JSON (Params
 * encrypted with the shared AES key for the methods JVolleyUtils encrypts) answered by a
 * ResponseEntity JSON. Users, codes and tokens live in memory; the dictionary and the articles are
 * read from stubs/server/data. SMS and e-mail are not sent: the gateway stand-in prints each
 * message and keeps the last one per address in {@link #outbox}.
 *
 * Settings (system properties): stub.port (8480, the port of ServerUrl's default), stub.data
 * (stubs/server/data), stub.tokenSeconds (3600, the lifetime of a token issued from then on).
 */
public class StubServer {

    static final String AES_KEY = "YOUR_AES_KEY_16B";
    static final long CODE_MILLIS = 30 * 60 * 1000L;
    /** The methods served here whose Params the app sends encrypted (JVolleyUtils.encryptParams). */
    static final List<String> ENCRYPTED = Arrays.asList("customer_register", "customer_sendmsg", "customer_forgetpassword");

    /** The last message the gateway would have sent to each phone number or e-mail address. */
    public final Map<String, String> outbox = new HashMap<>();

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final Map<String, String[]> codes = new HashMap<>(); // address -> {code, expiry millis}
    private final JsonArray words;
    private final JsonObject articles;
    private HttpServer http;

    static class User {
        String uid, username, password, email = "", mobile = "", key, token;
        long tokenExpires;
    }

    static class Refused extends Exception {
        final int code;
        final User user;

        Refused(int code, String msg, User user) {
            super(msg);
            this.code = code;
            this.user = user;
        }
    }

    public StubServer(File dataDir) throws Exception {
        words = JsonParser.parseString(read(new File(dataDir, "words.json"))).getAsJsonArray();
        articles = JsonParser.parseString(read(new File(dataDir, "articles.json"))).getAsJsonObject();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File(System.getProperty("stub.data", "stubs/server/data")));
        System.out.println("stub server on " + server.start(Integer.getInteger("stub.port", 8480)));
    }

    /** Starts serving on the port (0: a free one) and returns the URL to set as server.url. */
    public String start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) {
        JsonObject reply;
        try {
            reply = answer(JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject());
        } catch (Exception e) {
            reply = envelope(400, "请求格式错误", null);
        }
        try {
            byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    synchronized JsonObject answer(JsonObject req) {
        try {
            User user = authenticate(req);
            JsonElement paramsElement = req.get("Params");
            if (ENCRYPTED.contains(str(req, "Method")) && !paramsElement.isJsonPrimitive())
                throw new Refused(400, "参数须加密", null);
            JsonObject params = paramsElement == null || paramsElement.isJsonNull() ? new JsonObject()
                    : paramsElement.isJsonPrimitive()
                    ? JsonParser.parseString(Aes.decrypt(paramsElement.getAsString(), AES_KEY, "")).getAsJsonObject()
                    : paramsElement.getAsJsonObject();
            return call(str(req, "Method"), params, user);
        } catch (Refused refused) {
            JsonObject reply = envelope(refused.code, refused.getMessage(), null);
            if (refused.user != null) {
                reply.addProperty("token", Aes.encrypt(refused.user.token, AES_KEY, ""));
                reply.addProperty("key", Aes.encrypt(refused.user.key, AES_KEY, ""));
            }
            return reply;
        }
    }

    /** Checks the sign, then the token of the user the request names; returns that user or null. */
    private User authenticate(JsonObject req) throws Refused {
        String uid = req.has("UID") && !req.get("UID").isJsonNull() ? req.get("UID").getAsString() : null;
        User user = null;
        for (User u : users) {
            if (u.uid.equals(uid)) user = u;
        }
        String sign = MD5Utils.md5(uid + (user == null ? null : user.key) + str(req, "Version")
                + req.get("ApTime").getAsLong() + req.get("Terminal").getAsInt());
        if (!sign.equals(str(req, "Sign"))) throw new Refused(403, "签名错误", null);
        if (uid == null) return null;
        if (user == null || !user.token.equals(str(req, "Token"))) throw new Refused(403, "帐号异常", null);
        if (System.currentTimeMillis() >= user.tokenExpires) {
            issueToken(user);
            throw new Refused(50004, "token 已过期", user);
        }
        return user;
    }

    private JsonObject call(String method, JsonObject p, User user) throws Refused {
        switch (method) {
            case "customer_sendmsg": {
                String mobile = str(p, "mobile");
                if (mobile == null || !mobile.matches("\\d{11}")) throw new Refused(400, "手机号格式不正确", null);
                checkAddress(findBy("mobile", mobile) != null, str(p, "flag"), "手机号");
                sendCode(mobile);
                return ok("发送成功，请查收短信");
            }
            case "customer_sendemailcode": {
                String email = str(p, "email");
                if (email == null || !email.contains("@")) throw new Refused(400, "邮箱格式不正确", null);
                checkAddress(findBy("email", email) != null, str(p, "flag"), "邮箱");
                sendCode(email);
                return ok("发送成功，请查收邮件");
            }
            case "customer_register": {
                boolean byEmail = "1".equals(str(p, "flag"));
                String username = str(p, "username"), password = str(p, "password");
                if (username == null || username.isEmpty() || password == null || password.length() < 6)
                    throw new Refused(400, "用户名或密码不正确", null);
                if (findBy("username", username) != null) throw new Refused(400, "用户名已存在", null);
                User u = new User();
                if (byEmail) {
                    u.email = str(p, "email");
                    if (u.email == null || !u.email.contains("@")) throw new Refused(400, "邮箱格式不正确", null);
                } else {
                    u.mobile = str(p, "mobile");
                    if (findBy("mobile", u.mobile) != null) throw new Refused(400, "该手机号已注册", null);
                    useCode(u.mobile, str(p, "mobilecode"));
                }
                u.uid = String.valueOf(1001 + users.size());
                u.username = username;
                u.password = password;
                issueToken(u);
                users.add(u);
                JsonObject data = new JsonObject();
                data.addProperty("uid", u.uid);
                data.addProperty("username", u.username);
                data.addProperty("email", u.email);
                data.addProperty("mobile", u.mobile);
                data.addProperty("icon", "");
                data.addProperty("ispassword", "1");
                data.addProperty("key", Aes.encrypt(u.key, AES_KEY, ""));
                JsonObject reply = ok(data);
                reply.addProperty("token", Aes.encrypt(u.token, AES_KEY, ""));
                return reply;
            }
            case "customer_getusernamesbyemail": {
                JsonArray names = new JsonArray();
                for (User u : users) {
                    if (u.email.equals(str(p, "email"))) names.add(u.username);
                }
                JsonObject data = new JsonObject();
                data.addProperty("count", names.size());
                data.add("username", names);
                return ok(data);
            }
            case "customer_forgetpassword": {
                boolean byEmail = "1".equals(str(p, "flag"));
                String address = str(p, byEmail ? "email" : "mobile");
                String password = str(p, "password");
                if (password == null || password.length() < 6) throw new Refused(400, "密码不能小于六位", null);
                User u = byEmail ? findBy("username", str(p, "username")) : findBy("mobile", address);
                if (u == null || (byEmail && !u.email.equals(address))) throw new Refused(400, "用户不存在", null);
                useCode(address, str(p, byEmail ? "emailcode" : "mobilecode"));
                u.password = password;
                return ok("修改成功");
            }
            case "word_searchword": {
                JsonObject word = findWord(str(p, "word"));
                JsonObject data = null;
                if (word != null) {
                    data = new JsonObject();
                    data.add("word", word);
                }
                return ok(data);
            }
            case "word_movesearch":
                return ok(findWord(str(p, "word")));
            case "word_getnewswordlist": {
                JsonObject article = article(str(p, "id"));
                String level = str(p, "searchtype");
                JsonArray list = new JsonArray();
                for (JsonElement w : article.getAsJsonArray("keywords")) {
                    if (level == null || level.isEmpty() || level.equals(str(w.getAsJsonObject(), "difficulty"))) list.add(w);
                }
                return ok(list);
            }
            case "v9_news_getcontent": {
                if (user == null) throw new Refused(403, "请先登录", null);
                String json = gson.toJson(article(str(p, "id")).get("article"));
                JsonObject reply = ok(Aes.encrypt(json, user.key, ""));
                reply.addProperty("encrypted", 1);
                return reply;
            }
            default:
                throw new Refused(400, "未知接口 " + method, null);
        }
    }

    /** flag "register" needs an address that no user has; any other flag needs a registered one. */
    private void checkAddress(boolean registered, String flag, String what) throws Refused {
        if ("register".equals(flag) && registered) throw new Refused(400, "该" + what + "已注册", null);
        if (!"register".equals(flag) && !registered) throw new Refused(400, "该" + what + "未注册", null);
    }

    private void sendCode(String address) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(address, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_MILLIS)});
        String message = "【示例应用】您的验证码是 " + code + "，30 分钟内有效。";
        outbox.put(address, message);
        System.out.println("[gateway] to " + address + ": " + message);
    }

    /** A code is good once, for its address, until it expires. */
    private void useCode(String address, String code) throws Refused {
        String[] sent = codes.get(address);
        if (sent == null || !sent[0].equals(code) || System.currentTimeMillis() > Long.parseLong(sent[1]))
            throw new Refused(400, "验证码错误或已过期", null);
        codes.remove(address);
    }

    private void issueToken(User u) {
        u.token = UUID.randomUUID().toString();
        u.key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        u.tokenExpires = System.currentTimeMillis() + Long.getLong("stub.tokenSeconds", 3600) * 1000;
    }

    private User findBy(String field, String value) {
        for (User u : users) {
            String v = field.equals("username") ? u.username : field.equals("mobile") ? u.mobile : u.email;
            if (v.equals(value)) return u;
        }
        return null;
    }

    private JsonObject findWord(String word) {
        for (JsonElement w : words) {
            if (str(w.getAsJsonObject(), "word").equalsIgnoreCase(word)) return w.getAsJsonObject();
        }
        return null;
    }

    private JsonObject article(String id) throws Refused {
        if (id == null || !articles.has(id)) throw new Refused(400, "文章不存在", null);
        return articles.getAsJsonObject(id);
    }

    private JsonObject ok(Object data) {
        return envelope(200, "ok", data);
    }

    private JsonObject envelope(int code, String msg, Object data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        reply.add("data", data instanceof String ? gson.toJsonTree(data) : (JsonElement) data);
        reply.addProperty("encrypted", 0);
        reply.addProperty("serverTime", System.currentTimeMillis() / 1000);
        return reply;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
