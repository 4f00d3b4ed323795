/*
 * Stand-in for the app's HTTP API server (/Api/Android/...), which can't be had. A small working
 * server on the JDK's com.sun.net.httpserver: its state is seeded from seed.json beside this file
 * and lives in memory; it pages, filters, logs in, issues SMS codes (printed to its log), and keeps
 * what the app writes. It also takes the Qiniu form uploads (POST /), serves them under /upload/,
 * serves placeholder images under /img/ and the pages the in-app browser opens.
 *
 * Start alone: mvn -q compile exec:java -Dexec.mainClass=apistub.ApiServer -Dexec.args=8080
 */
package apistub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    /** A request the app got wrong: answered with code != 0 and msg. */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** An answer: status, content type, body, and headers beyond those. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<String, String>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final ServerSocket socket;
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "api-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final String base;
    private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
    private final Map<String, Integer> tokens = new ConcurrentHashMap<String, Integer>();
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
    private final List<String> uploadTokens = Collections.synchronizedList(new ArrayList<String>());
    private final Random random = new Random();

    private ApiServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + socket.getLocalPort();
        JSONObject seed = json(new String(read(resource("seed.json")), StandardCharsets.UTF_8).replace("{base}", base));
        for (Iterator<String> keys = seed.keys(); keys.hasNext(); ) {
            String table = keys.next();
            List<JSONObject> rows = new ArrayList<JSONObject>();
            JSONArray array = seed.optJSONArray(table);
            for (int i = 0; i < array.length(); i++) {
                rows.add(array.optJSONObject(i));
            }
            tables.put(table, rows);
        }
    }

    /**
     * Starts on 127.0.0.1 at the port given (0: any free port).
     */
    public static ApiServer start(int port) throws IOException {
        final ApiServer apiServer = new ApiServer(port);
        apiServer.workers.execute(apiServer::accept);
        return apiServer;
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in at " + apiServer.url());
        apiServer.accept();
    }

    public String url() {
        return base;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
        workers.shutdownNow();
    }

    /** The last SMS code issued for a mobile, as an SMS would bring it. */
    public String codeFor(String mobile) {
        return codes.get(mobile);
    }

    /** What the payment service would tell the server once an order is paid. */
    public synchronized void markPaid(String orderNum) {
        for (JSONObject order : tables.get("orders")) {
            if (order.optString("order_num").equals(orderNum)) {
                put(order, "status", 1, "pay_time", System.currentTimeMillis());
            }
        }
    }

    /** What the upload service does once the tokens it gave have passed their deadline. */
    public void expireUploadTokens() {
        uploadTokens.clear();
    }

    // ---------------------------------------------------------------- HTTP

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket connection = socket.accept();
                workers.execute(() -> serve(connection));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One request: the request line, headers, a body of Content-Length bytes; then the answer. */
    private void serve(Socket connection) {
        try (Socket c = connection) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
            OutputStream out = c.getOutputStream();
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
            for (int read = 0; read < body.length; ) {
                int n = in.read(body, read, body.length - read);
                if (n < 0) {
                    throw new IOException("body cut short");
                }
                read += n;
            }
            Reply reply;
            try {
                reply = handle(request[0], URI.create(request[1]), headers, body);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " " + (reply.status < 400 ? "OK" : "Error") + "\r\n");
            reply.headers.put("Content-Type", reply.type);
            reply.headers.put("Content-Length", String.valueOf(reply.body.length));
            reply.headers.put("Connection", "close");
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent no HTTP
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private Reply handle(String method, URI uri, Map<String, String> headers, byte[] body) throws IOException {
        String path = uri.getPath();
        if (path.startsWith("/img/")) {
            return new Reply(200, "image/png", read(resource("img/" + path.substring(5))));
        } else if (path.startsWith("/upload/")) {
            byte[] file = uploads.get(path.substring(8));
            return file == null ? new Reply(404, "text/plain", new byte[0]) : new Reply(200, "image/png", file);
        } else if (path.equals("/") && "POST".equals(method)) {
            return upload(headers.get("content-type"), body);
        } else if (path.toLowerCase(Locale.ROOT).startsWith("/api/android/")) {
            Map<String, String> params = form(uri.getRawQuery());
            String type = headers.get("content-type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            String action = path.substring("/api/android/".length()).toLowerCase(Locale.ROOT);
            if (action.equals("service/licence")) {
                return new Reply(200, "text/html; charset=utf-8", page("licence").getBytes(StandardCharsets.UTF_8));
            }
            JSONObject answer;
            try {
                Object result;
                synchronized (this) {
                    result = api(action, new Params(params));
                }
                answer = put(new JSONObject(), "code", 0, "msg", "ok", "result", result == null ? "" : result);
            } catch (ApiError e) {
                answer = put(new JSONObject(), "code", e.code, "msg", e.getMessage());
            }
            return new Reply(200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(404, "text/plain", new byte[0]);
    }

    /** The Qiniu form upload: token, key and file in multipart/form-data. */
    private Reply upload(String type, byte[] body) {
        Map<String, byte[]> parts = multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        // When no key part is sent, Qiniu names the file by the hash of its content. This stub
        // draws a random UUID instead, so the same file sent twice is stored under two keys.
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : UUID.randomUUID().toString();
        // Qiniu checks an upload token's signature and the deadline in its policy. Here a token
        // passes only if uploadToken issued it and expireUploadTokens has not cleared it since,
        // and the policy inside is never read.
        boolean tokenOk = parts.containsKey("token") && uploadTokens.contains(new String(parts.get("token"), StandardCharsets.UTF_8));
        Reply reply;
        if (!tokenOk || !parts.containsKey("file")) {
            reply = new Reply(401, "application/json", "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            uploads.put(key, parts.get("file"));
            // Qiniu's hash is computed from the file's bytes. This one comes from the key's
            // String.hashCode, so it follows the key, not the content.
            reply = new Reply(200, "application/json", put(new JSONObject(), "key", key, "hash",
                    Integer.toHexString(key.hashCode())).toString().getBytes(StandardCharsets.UTF_8));
        }
        reply.headers.put("X-Reqid", UUID.randomUUID().toString());
        return reply;
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int end = indexOf(body, delimiter, headerStart);
            if (end < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            byte[] value = new byte[end - 2 - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, value, 0, value.length);
            parts.put(name, value);
            start = end;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return params;
    }

    private static InputStream resource(String name) {
        InputStream in = ApiServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("no resource " + name);
        }
        return in;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- the API

    /** Request parameters, all sent as text. */
    static class Params {
        final Map<String, String> map;

        Params(Map<String, String> map) {
            this.map = map;
        }

        boolean has(String key) {
            return map.containsKey(key);
        }

        String str(String key) {
            String value = map.get(key);
            if (value == null) {
                throw new ApiError(400, "缺少参数 " + key);
            }
            return value;
        }

        String str(String key, String fallback) {
            return map.containsKey(key) ? map.get(key) : fallback;
        }

        int num(String key) {
            try {
                return Integer.parseInt(str(key).trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "参数错误 " + key);
            }
        }

        int num(String key, int fallback) {
            return map.containsKey(key) ? num(key) : fallback;
        }
    }

    private Object api(String action, Params p) {
        switch (action) {
            // user
            case "user/login": return login(p);
            case "user/code": return smsCode(p);
            case "user/register": return register(p);
            case "user/retrieve_password": return retrievePassword(p);
            case "user/userinfo": return userView(loginUser(p));
            case "user/setting": return setting(p);
            case "user/password": return password(p);
            case "user/follow": return follow(p);
            case "user/favorite": return favorite(p);
            case "user/favorite_list": return favoriteCounts(p);
            case "user/myfavorite": return myFavorites(p);
            case "user/bookingvisit": return page(appointments(loginUser(p)), p);
            case "user/booking": return booking(p);
            // channels, news, forum
            case "channel/channels": return page(channels(p, false), p);
            case "channel/userfollowchannels": return page(channels(p, true), p);
            case "news/hotnews":
            case "news/searchnews": return page(newsList(p.num("channel_id", 0), uid(p)), p);
            case "news/detail": return newsDetail(p);
            case "news/comments": return page(comments(2, p.num("news_id")), p);
            case "news/reply": return reply(2, "news", p.num("news_id"), p);
            case "bbs/hotposts": return page(posts(p.num("channel_id", 0), 0, uid(p)), p);
            case "bbs/detail": return postDetail(p);
            case "bbs/comments": return page(comments(1, p.num("bbs_id")), p);
            case "bbs/reply": return reply(1, "posts", p.num("bbs_id"), p);
            case "bbs/posted": return posted(p);
            case "bbs/my_posts": return page(posts(0, loginUser(p).optInt("id"), uid(p)), p);
            case "bbs/my_comments": return page(myComments(loginUser(p)), p);
            case "bbs/reply_me": return page(repliesTo(loginUser(p)), p);
            case "topic/topics": return topics(p);
            // doctors, hospitals, products, services
            case "doctor/detail": return doctorDetail(p);
            case "doctor/relaproducts": return page(linked("products", row("doctors", p.num("doctor_id")).optJSONArray("product_ids"), uid(p)), p);
            case "doctor/searchdoctor": return page(searchDoctors(p), p);
            case "hospital/detail": return hospitalDetail(p);
            case "hospital/products": return page(where("products", "hospital_id", p.num("hospital_id"), uid(p)), p);
            case "hospital/doctors": return page(where("doctors", "hospital_id", p.num("hospital_id"), uid(p)), p);
            case "hospital/hothospitals": return page(inChannel("hospitals", p.num("channel_id", 0), uid(p)), p);
            case "product/hotproducts": return page(hotProducts(p), p);
            case "product/productdetail": return productDetail(p);
            case "product/relaproducts": return page(relatedProducts(row("products", p.num("product_id")), uid(p)), p);
            case "product/searchproducts": return page(searchProducts(p), p);
            case "service/services": return services(p);
            case "service/detail": return copy(row("services", p.num("service_id")));
            case "service/country": return page(rows("countries"), p);
            case "service/partner":
            case "service/join_us": return put(new JSONObject(), "content", page(action.substring(8)));
            case "banner/banners": return page(banners(p), p);
            // orders and payment
            case "order/userorders": return page(orders(loginUser(p), p.num("status", -1)), p);
            case "order/cancel": return changeOrder(p, 0, 3, "cancel_time");
            case "order/refund": return changeOrder(p, 1, 6, "refund_time");
            case "order/refund_status": return refundStatus(p);
            case "beecloud/order": return newOrder(p);
            case "beecloud/order_status": return String.valueOf(order(loginUser(p), p.num("order_id")).optInt("status"));
            case "qiniu/gettoken": return uploadToken(p);
            default: throw new ApiError(404, "未知接口 " + action);
        }
    }

    // ---------------------------------------------------------------- users

    private Integer uid(Params p) {
        return p.has("token") ? tokens.get(p.str("token")) : null;
    }

    private JSONObject loginUser(Params p) {
        Integer uid = uid(p);
        if (uid == null) {
            throw new ApiError(401, "请先登录");
        }
        return row("users", uid);
    }

    private JSONObject userView(JSONObject user) {
        JSONObject view = copy(user);
        view.remove("password");
        return view;
    }

    private JSONObject userByMobile(String mobile) {
        for (JSONObject user : tables.get("users")) {
            if (user.optString("mobile").equals(mobile)) {
                return user;
            }
        }
        return null;
    }

    private Object login(Params p) {
        JSONObject user = userByMobile(p.str("mobile"));
        if (user == null || !user.optString("password").equals(p.str("password"))) {
            throw new ApiError(1001, "手机号或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.optInt("id"));
        return put(userView(user), "token", token);
    }

    private Object smsCode(Params p) {
        String mobile = p.str("mobile");
        if (!mobile.matches("1\\d{10}")) {
            throw new ApiError(1002, "手机号码格式错误");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": code " + code);
        return null;
    }

    private void useCode(String mobile, String code) {
        if (!code.equals(codes.get(mobile))) {
            throw new ApiError(1003, "验证码错误");
        }
        codes.remove(mobile);
    }

    private Object register(Params p) {
        String mobile = p.str("mobile");
        if (userByMobile(mobile) != null) {
            throw new ApiError(1004, "该手机号已注册");
        }
        if (p.str("password").isEmpty()) {
            throw new ApiError(1005, "密码不能为空");
        }
        useCode(mobile, p.str("code"));
        JSONObject user = put(new JSONObject(), "id", nextId("users"), "mobile", mobile, "password", p.str("password"),
                "nickname", "用户" + mobile.substring(7), "avatar", "", "sex", "", "level", "新手", "level_id", 1,
                "score", 0, "score_total", 0, "telephone", "", "idcard", "", "birthday", 0,
                "create_time", System.currentTimeMillis(), "update_time", 0, "is_delete", 0);
        tables.get("users").add(user);
        return null;
    }

    private Object retrievePassword(Params p) {
        JSONObject user = userByMobile(p.str("mobile"));
        if (user == null) {
            throw new ApiError(1006, "该手机号未注册");
        }
        useCode(p.str("mobile"), p.str("code"));
        put(user, "password", p.str("new_password"));
        return null;
    }

    private Object setting(Params p) {
        JSONObject user = loginUser(p);
        for (String key : new String[]{"avatar", "nickname", "telephone", "idcard", "sex"}) {
            if (p.has(key)) {
                put(user, key, p.str(key));
                return null;
            }
        }
        if (p.has("birthday")) {
            put(user, "birthday", Long.parseLong(p.str("birthday")));
            return null;
        }
        throw new ApiError(400, "没有要修改的内容");
    }

    private Object password(Params p) {
        JSONObject user = loginUser(p);
        if (p.num("u_id") != user.optInt("id") || !user.optString("password").equals(p.str("password"))) {
            throw new ApiError(1007, "原密码错误");
        }
        if (p.str("new_password").isEmpty() || !p.str("new_password").equals(p.str("re_new_password"))) {
            throw new ApiError(1008, "两次输入的密码不一致");
        }
        put(user, "password", p.str("new_password"));
        return null;
    }

    private Object follow(Params p) {
        int uid = loginUser(p).optInt("id");
        int channelId = row("channels", p.num("channel_id")).optInt("id");
        removeWhere("follows", "u_id", uid, "channel_id", channelId);
        if (p.num("is_follow") == 1) {
            tables.get("follows").add(put(new JSONObject(), "u_id", uid, "channel_id", channelId));
        }
        return null;
    }

    private static final String[] FAV_TABLES = {null, "doctors", "hospitals", "posts", "news", "products"};

    private Object favorite(Params p) {
        int uid = loginUser(p).optInt("id");
        int type = p.num("type");
        if (type < 1 || type > 5) {
            throw new ApiError(400, "参数错误 type");
        }
        int outId = row(FAV_TABLES[type], p.num("out_id")).optInt("id");
        removeWhere("favorites", "u_id", uid, "type", type, "out_id", outId);
        if (p.num("is_fav") == 1) {
            tables.get("favorites").add(put(new JSONObject(), "u_id", uid, "type", type, "out_id", outId,
                    "create_time", System.currentTimeMillis()));
        }
        return null;
    }

    private List<JSONObject> favorites(int uid, int type) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject fav : tables.get("favorites")) {
            if (fav.optInt("u_id") == uid && fav.optInt("type") == type) {
                list.add(fav);
            }
        }
        sortDesc(list, "create_time");
        return list;
    }

    private boolean isFav(Integer uid, int type, int id) {
        if (uid == null) {
            return false;
        }
        for (JSONObject fav : favorites(uid, type)) {
            if (fav.optInt("out_id") == id) {
                return true;
            }
        }
        return false;
    }

    private Object favoriteCounts(Params p) {
        int uid = loginUser(p).optInt("id");
        return put(new JSONObject(), "doctor_count", favorites(uid, 1).size(), "hospital_count", favorites(uid, 2).size(),
                "bbs_count", favorites(uid, 3).size(), "news_count", favorites(uid, 4).size(),
                "product_count", favorites(uid, 5).size());
    }

    private List<JSONObject> myFavorites(Params p) {
        int uid = loginUser(p).optInt("id");
        int type = p.num("type");
        if (type < 1 || type > 5) {
            throw new ApiError(400, "参数错误 type");
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject fav : favorites(uid, type)) {
            list.add(view(FAV_TABLES[type], row(FAV_TABLES[type], fav.optInt("out_id")), uid));
        }
        return list;
    }

    private static final int[] BOOKING_FEES = {0, 100, 200, 300, 50};

    private Object booking(Params p) {
        JSONObject user = loginUser(p);
        JSONObject doctor = row("doctors", p.num("doctor_id"));
        int type = p.num("type");
        if (type < 1 || type > 4 || p.str("name").trim().isEmpty() || !p.str("mobile").matches("1\\d{10}")) {
            throw new ApiError(400, "预约信息不完整");
        }
        long now = System.currentTimeMillis();
        JSONObject appointment = put(new JSONObject(), "id", nextId("appointments"), "u_id", user.optInt("id"),
                "name", p.str("name"), "mobile", p.str("mobile"), "type", type, "amount", BOOKING_FEES[type],
                "status", 0, "doctor_id", doctor.optInt("id"), "create_time", now, "visit_time", now);
        tables.get("appointments").add(appointment);
        return appointment.optInt("id");
    }

    private List<JSONObject> appointments(JSONObject user) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject a : tables.get("appointments")) {
            if (a.optInt("u_id") == user.optInt("id")) {
                JSONObject doctor = view("doctors", row("doctors", a.optInt("doctor_id")), null);
                list.add(put(copy(a), "doctor_name", doctor.optString("name"), "doctor_avatar", doctor.optString("avatar"),
                        "country_name", doctor.optString("country_name"), "hospital_id", doctor.optInt("hospital_id"),
                        "hospital_name", doctor.optString("hospital_name")));
            }
        }
        sortDesc(list, "create_time");
        return list;
    }

    // ---------------------------------------------------------------- content

    /** A row with what the app reads beside its own columns: names of what it links to, counts, flags. */
    private JSONObject view(String table, JSONObject row, Integer uid) {
        JSONObject v = copy(row);
        int id = row.optInt("id");
        switch (table) {
            case "channels":
                put(v, "is_follow", uid != null && has("follows", "u_id", uid, "channel_id", id) ? 1 : 0,
                        "count", matching("posts", "channel_id", id).size());
                break;
            case "news":
                put(v, "is_fav", isFav(uid, 4, id) ? 1 : 0);
                break;
            case "posts":
                JSONObject author = row("users", row.optInt("u_id"));
                put(v, "nickname", author.optString("nickname"), "sex", author.optString("sex"),
                        "avatar", author.optString("avatar"), "level", author.optString("level"),
                        "comment_count", matching("comments", "type", 1, "out_id", id).size(),
                        "channel_name", row("channels", row.optInt("channel_id")).optString("name"),
                        "is_fav", isFav(uid, 3, id) ? 1 : 0);
                break;
            case "products":
                int favs = 0;
                for (JSONObject fav : tables.get("favorites")) {
                    favs += fav.optInt("type") == 5 && fav.optInt("out_id") == id ? 1 : 0;
                }
                put(v, "hospital_name", name("hospitals", row.optInt("hospital_id")),
                        "country_name", name("countries", row.optInt("country_id")),
                        "favorite_num", favs, "is_fav", isFav(uid, 5, id) ? 1 : 0);
                break;
            case "hospitals":
                put(v, "country_name", name("countries", row.optInt("country_id")), "is_fav", isFav(uid, 2, id) ? 1 : 0);
                break;
            case "doctors":
                put(v, "country_name", name("countries", row.optInt("country_id")),
                        "hospital_name", name("hospitals", row.optInt("hospital_id")), "is_fav", isFav(uid, 1, id) ? 1 : 0);
                break;
            default:
                break;
        }
        return v;
    }

    private String name(String table, int id) {
        JSONObject row = find(table, id);
        return row == null ? "" : row.optString("name");
    }

    private List<JSONObject> views(String table, List<JSONObject> rows, Integer uid) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject row : rows) {
            list.add(view(table, row, uid));
        }
        return list;
    }

    private List<JSONObject> where(String table, String column, int value, Integer uid) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject row : tables.get(table)) {
            if (row.optInt(column) == value) {
                list.add(row);
            }
        }
        sortDesc(list, "order_num");
        return views(table, list, uid);
    }

    /** Rows of the channel (a channel_ids list holds it); 0 is every channel. */
    private List<JSONObject> inChannel(String table, int channelId, Integer uid) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject row : tables.get(table)) {
            if (channelId == 0 || contains(row.optJSONArray("channel_ids"), channelId)) {
                list.add(row);
            }
        }
        sortDesc(list, "order_num");
        return views(table, list, uid);
    }

    private List<JSONObject> linked(String table, JSONArray ids, Integer uid) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            list.add(view(table, row(table, ids.optInt(i)), uid));
        }
        return list;
    }

    private List<JSONObject> channels(Params p, boolean followed) {
        Integer uid = followed ? Integer.valueOf(loginUser(p).optInt("id")) : uid(p);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject channel : rows("channels")) {
            if (channel.optInt("is_delete") == 0 && (!followed || has("follows", "u_id", uid, "channel_id", channel.optInt("id")))) {
                list.add(channel);
            }
        }
        sortDesc(list, "id");
        sortDesc(list, "order_num");
        return views("channels", list, uid);
    }

    private List<JSONObject> newsList(int channelId, Integer uid) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject news : tables.get("news")) {
            if (channelId == 0 || news.optInt("channel_id") == channelId) {
                list.add(news);
            }
        }
        sortDesc(list, "create_time");
        sortDesc(list, "order_num");
        return views("news", list, uid);
    }

    private Object newsDetail(Params p) {
        JSONObject news = row("news", p.num("news_id"));
        put(news, "pv", news.optInt("pv") + 1);
        JSONArray ids = new JSONArray();
        for (String id : news.optString("product_rela").split(",")) {
            if (!id.isEmpty()) {
                ids.put(Integer.parseInt(id));
            }
        }
        List<JSONObject> products = linked("products", ids, uid(p));
        return put(new JSONObject(), "new", view("news", news, uid(p)),
                "relaProducts", new JSONArray(products.subList(0, Math.min(products.size(), p.num("limit", 5)))));
    }

    /** Posts of a channel (0: all) or of an author (0: all), top posts first. */
    private List<JSONObject> posts(int channelId, int authorId, Integer uid) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject post : tables.get("posts")) {
            if ((channelId == 0 || post.optInt("channel_id") == channelId) && (authorId == 0 || post.optInt("u_id") == authorId)) {
                list.add(post);
            }
        }
        sortDesc(list, "create_time");
        sortDesc(list, "order_num");
        sortDesc(list, "is_top");
        return views("posts", list, uid);
    }

    private Object postDetail(Params p) {
        JSONObject post = row("posts", p.num("bbs_id"));
        put(post, "pv", post.optInt("pv") + 1);
        List<JSONObject> products = inChannel("products", post.optInt("channel_id"), uid(p));
        return put(new JSONObject(), "post", view("posts", post, uid(p)),
                "relaProducts", new JSONArray(products.subList(0, Math.min(products.size(), p.num("limit", 5)))));
    }

    /** Comments of type (1 post, 2 news) on one item, newest first, each with its replies oldest first. */
    private List<JSONObject> comments(int type, int outId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject comment : tables.get("comments")) {
            if (comment.optInt("type") == type && comment.optInt("out_id") == outId) {
                list.add(commentView(comment));
            }
        }
        sortDesc(list, "create_time");
        return list;
    }

    private JSONObject commentView(JSONObject comment) {
        JSONObject author = row("users", comment.optInt("u_id"));
        JSONArray replies = new JSONArray();
        for (JSONObject reply : tables.get("replies")) {
            if (reply.optInt("comment_id") == comment.optInt("id")) {
                replies.put(put(copy(reply), "reply_src_name", row("users", reply.optInt("reply_src_id")).optString("nickname"),
                        "reply_dest_name", row("users", reply.optInt("reply_dest_id")).optString("nickname")));
            }
        }
        return put(copy(comment), "nickname", author.optString("nickname"), "avatar", author.optString("avatar"),
                "sex", author.optString("sex"), "level", author.optString("level"), "reply_list", replies);
    }

    /** A comment on the item, or with comment_id a reply under that comment; answers the new id. */
    private Object reply(int type, String table, int outId, Params p) {
        JSONObject user = loginUser(p);
        row(table, outId);
        String content = p.str("content").trim();
        if (content.isEmpty()) {
            throw new ApiError(1010, "内容不能为空");
        }
        long now = System.currentTimeMillis();
        if (!p.has("comment_id")) {
            int id = nextId("comments");
            tables.get("comments").add(put(new JSONObject(), "id", id, "u_id", user.optInt("id"), "content", content,
                    "out_id", outId, "type", type, "is_delete", 0, "create_time", now));
            return id;
        }
        JSONObject comment = row("comments", p.num("comment_id"));
        if (comment.optInt("out_id") != outId || comment.optInt("type") != type) {
            throw new ApiError(404, "评论不存在");
        }
        int id = nextId("replies");
        tables.get("replies").add(put(new JSONObject(), "id", id, "comment_id", comment.optInt("id"), "content", content,
                "reply_src_id", user.optInt("id"), "reply_dest_id", row("users", p.num("reply_dest_id")).optInt("id"),
                "create_time", now, "is_delete", 0));
        return id;
    }

    private Object posted(Params p) {
        JSONObject user = loginUser(p);
        JSONObject channel = row("channels", p.num("channel_id"));
        if (p.str("title").trim().isEmpty() || p.str("content").trim().isEmpty()) {
            throw new ApiError(1011, "标题和内容不能为空");
        }
        int id = nextId("posts");
        tables.get("posts").add(put(new JSONObject(), "id", id, "u_id", user.optInt("id"), "channel_id", channel.optInt("id"),
                "title", p.str("title"), "caption", p.str("caption", ""), "content", p.str("content"), "pic", p.str("pic", ""),
                "create_time", System.currentTimeMillis(), "update_time", 0, "product_rela", "", "pv", 0, "vote", 0,
                "status", 0, "memo", "", "order_num", 0, "is_top", 0, "is_elite", 0));
        return id;
    }

    private List<JSONObject> myComments(JSONObject user) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject comment : tables.get("comments")) {
            if (comment.optInt("u_id") == user.optInt("id") && comment.optInt("type") == 1) {
                list.add(put(new JSONObject(), "id", comment.optInt("id"), "sex", user.optString("sex"),
                        "content", comment.optString("content"), "create_time", comment.optLong("create_time"),
                        "post", view("posts", row("posts", comment.optInt("out_id")), user.optInt("id"))));
            }
        }
        sortDesc(list, "create_time");
        return list;
    }

    private List<JSONObject> repliesTo(JSONObject user) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject reply : tables.get("replies")) {
            JSONObject comment = row("comments", reply.optInt("comment_id"));
            if (reply.optInt("reply_dest_id") == user.optInt("id") && comment.optInt("type") == 1) {
                JSONObject from = row("users", reply.optInt("reply_src_id"));
                list.add(put(new JSONObject(), "id", reply.optInt("id"), "out_id", comment.optInt("out_id"),
                        "comment_id", comment.optInt("id"), "content", reply.optString("content"),
                        "comment_content", comment.optString("content"), "create_time", reply.optLong("create_time"),
                        "reply_src_id", from.optInt("id"), "nickname", from.optString("nickname"), "sex", from.optString("sex"),
                        "avatar", from.optString("avatar"), "level", from.optString("level")));
            }
        }
        sortDesc(list, "create_time");
        return list;
    }

    private Object topics(Params p) {
        int channelId = p.num("channel_id");
        Integer uid = uid(p);
        return put(new JSONObject(), "channel", view("channels", row("channels", channelId), uid),
                "hot_news", first(newsList(channelId, uid), p.num("news_limit", 4)),
                "hot_products", first(inChannel("products", channelId, uid), p.num("product_limit", 4)),
                "hot_hospitals", first(inChannel("hospitals", channelId, uid), p.num("hospital_limit", 4)),
                "hot_posts", first(posts(channelId, 0, uid), p.num("bbs_limit", 4)));
    }

    private Object doctorDetail(Params p) {
        JSONObject doctor = row("doctors", p.num("doctor_id"));
        JSONObject hospital = find("hospitals", doctor.optInt("hospital_id"));
        return put(new JSONObject(), "doctor", view("doctors", doctor, uid(p)),
                "belongHospital", hospital == null ? JSONObject.NULL : view("hospitals", hospital, uid(p)),
                "relaProducts", first(linked("products", doctor.optJSONArray("product_ids"), uid(p)), p.num("limit", 4)),
                "channels", new JSONArray(linked("channels", doctor.optJSONArray("channel_ids"), uid(p))));
    }

    private List<JSONObject> searchDoctors(Params p) {
        String keyword = p.str("keyword", "").trim();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject doctor : inChannel("doctors", p.num("channel_id", 0), uid(p))) {
            if ((p.num("country_id", 0) == 0 || doctor.optInt("country_id") == p.num("country_id"))
                    && (p.num("is_visit", 0) == 0 || doctor.optInt("is_visit") == 1)
                    && (p.num("is_tochina", 0) == 0 || doctor.optInt("is_tochina") == 1)
                    && matches(doctor, keyword, "name", "title", "caption", "hospital_name")) {
                list.add(doctor);
            }
        }
        return list;
    }

    private Object hospitalDetail(Params p) {
        JSONObject hospital = row("hospitals", p.num("hospital_id"));
        int id = hospital.optInt("id");
        return put(new JSONObject(), "hospital", view("hospitals", hospital, uid(p)),
                "relaProducts", first(where("products", "hospital_id", id, uid(p)), p.num("product_limit", 4)),
                "relaDoctors", first(where("doctors", "hospital_id", id, uid(p)), p.num("doctor_limit", 4)),
                "channels", new JSONArray(linked("channels", hospital.optJSONArray("channel_ids"), uid(p))));
    }

    private List<JSONObject> hotProducts(Params p) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject product : inChannel("products", p.num("channel_id", 0), uid(p))) {
            if (p.num("service_id", 0) == 0 || contains(product.optJSONArray("service_ids"), p.num("service_id"))) {
                list.add(product);
            }
        }
        return list;
    }

    private Object productDetail(Params p) {
        JSONObject product = row("products", p.num("product_id"));
        JSONObject hospital = find("hospitals", product.optInt("hospital_id"));
        return put(new JSONObject(), "product", view("products", product, uid(p)),
                "belongHospitals", hospital == null ? JSONObject.NULL : view("hospitals", hospital, uid(p)),
                "relaProducts", first(relatedProducts(product, uid(p)), p.num("limit", 4)));
    }

    /** Products sharing a channel with this one, without itself. */
    private List<JSONObject> relatedProducts(JSONObject product, Integer uid) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray channels = product.optJSONArray("channel_ids");
        for (JSONObject other : views("products", tables.get("products"), uid)) {
            boolean shared = false;
            for (int i = 0; channels != null && i < channels.length(); i++) {
                shared |= contains(other.optJSONArray("channel_ids"), channels.optInt(i));
            }
            if (shared && other.optInt("id") != product.optInt("id")) {
                list.add(other);
            }
        }
        return list;
    }

    private List<JSONObject> searchProducts(Params p) {
        String keyword = p.str("keyword", "").trim();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject product : inChannel("products", p.num("channel_id", 0), uid(p))) {
            if ((p.num("country_id", 0) == 0 || product.optInt("country_id") == p.num("country_id"))
                    && matches(product, keyword, "title", "slogon", "hospital_name")) {
                list.add(product);
            }
        }
        String sort = p.str("sort", "order_num");
        if (sort.equals("amount")) {
            Collections.sort(list, Comparator.comparingDouble(o -> o.optDouble("amount")));
        } else {
            sortDesc(list, sort.equals("create_time") || sort.equals("favorite_num") ? sort : "order_num");
        }
        return list;
    }

    private Object services(Params p) {
        return put(new JSONObject(), "hot_products", first(hotProducts(p), p.num("product_limit", 4)),
                "hot_channels", first(channels(p, false), p.num("channel_limit", 6)));
    }

    private List<JSONObject> banners(Params p) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject banner : tables.get("banners")) {
            if (banner.optInt("type") == p.num("type") && (p.num("channel_id", 0) == 0 || banner.optInt("channel_id") == p.num("channel_id"))) {
                list.add(banner);
            }
        }
        sortDesc(list, "order_num");
        return list;
    }

    private String page(String name) {
        for (JSONObject page : tables.get("pages")) {
            if (page.optString("name").equals(name)) {
                return page.optString("content");
            }
        }
        throw new ApiError(404, "页面不存在");
    }

    // ---------------------------------------------------------------- orders and payment

    private JSONObject orderView(JSONObject order, String idKey) {
        JSONObject product = row("products", order.optInt("product_id"));
        JSONObject user = row("users", order.optInt("u_id"));
        JSONObject v = put(copy(order), "nickname", user.optString("nickname"), "mobile", user.optString("mobile"),
                "product_title", product.optString("title"), "product_deposit", product.optDouble("deposit"),
                "pic", product.optString("pic"), "product_slogon", product.optString("slogon"),
                "amount", product.optDouble("amount"), "market_amount", product.optDouble("market_amount"));
        if (!idKey.equals("id")) {
            put(v, idKey, v.remove("id"));
        }
        return v;
    }

    private List<JSONObject> orders(JSONObject user, int status) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject order : tables.get("orders")) {
            if (order.optInt("u_id") == user.optInt("id") && (status == -1 || order.optInt("status") == status)) {
                list.add(orderView(order, "id"));
            }
        }
        sortDesc(list, "order_time");
        return list;
    }

    private JSONObject order(JSONObject user, int id) {
        JSONObject order = row("orders", id);
        if (order.optInt("u_id") != user.optInt("id")) {
            throw new ApiError(404, "订单不存在");
        }
        return order;
    }

    private Object changeOrder(Params p, int from, int to, String timeKey) {
        JSONObject order = order(loginUser(p), p.num("id"));
        if (order.optInt("status") != from) {
            throw new ApiError(1020, "订单状态不允许此操作");
        }
        if (to == 6) {
            put(order, "reason", p.str("reason"));
        }
        put(order, "status", to, timeKey, System.currentTimeMillis());
        return null;
    }

    private Object refundStatus(Params p) {
        int status = order(loginUser(p), p.num("id")).optInt("status");
        if (status == 4 || status == 6) {
            return null;
        }
        throw new ApiError(status == 1 ? 1 : 1021, status == 1 ? "可以申请退款" : "该订单不能退款");
    }

    private Object newOrder(Params p) {
        JSONObject user = loginUser(p);
        JSONObject product = row("products", p.num("product_id"));
        int id = nextId("orders");
        long now = System.currentTimeMillis();
        JSONObject order = put(new JSONObject(), "id", id, "u_id", user.optInt("id"), "product_id", product.optInt("id"),
                "order_num", String.format(Locale.ROOT, "CY%d%06d", now, id), "order_time", now,
                "pay_amount", product.optDouble("amount"), "pay_type", 0, "status", 0, "tn", "",
                "pay_time", 0, "refund_time", 0, "cancel_time", 0);
        tables.get("orders").add(order);
        return orderView(order, "order_id");
    }

    private Object uploadToken(Params p) {
        loginUser(p);
        String policy = put(new JSONObject(), "scope", "cycares", "deadline", System.currentTimeMillis() / 1000 + 3600).toString();
        String token = "standin:" + UUID.randomUUID().toString().replace("-", "") + ":"
                + java.util.Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        uploadTokens.add(token);
        return put(new JSONObject(), "token", token, "domain", base + "/upload");
    }

    // ---------------------------------------------------------------- tables

    private List<JSONObject> rows(String table) {
        return new ArrayList<JSONObject>(tables.get(table));
    }

    private JSONObject find(String table, int id) {
        for (JSONObject row : tables.get(table)) {
            if (row.optInt("id") == id) {
                return row;
            }
        }
        return null;
    }

    private JSONObject row(String table, int id) {
        JSONObject row = find(table, id);
        if (row == null) {
            throw new ApiError(404, "内容不存在");
        }
        return row;
    }

    private int nextId(String table) {
        int max = 0;
        for (JSONObject row : tables.get(table)) {
            max = Math.max(max, row.optInt("id"));
        }
        return max + 1;
    }

    private boolean has(String table, Object... pairs) {
        return !matching(table, pairs).isEmpty();
    }

    private void removeWhere(String table, Object... pairs) {
        tables.get(table).removeAll(matching(table, pairs));
    }

    private List<JSONObject> matching(String table, Object... pairs) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        rows:
        for (JSONObject row : tables.get(table)) {
            for (int i = 0; i < pairs.length; i += 2) {
                if (!String.valueOf(row.opt((String) pairs[i])).equals(String.valueOf(pairs[i + 1]))) {
                    continue rows;
                }
            }
            list.add(row);
        }
        return list;
    }

    /** Rows [(p-1)*list_rows, p*list_rows), or all of them without list_rows. */
    private static JSONArray page(List<JSONObject> rows, Params p) {
        if (!p.has("list_rows")) {
            return new JSONArray(rows);
        }
        int size = p.num("list_rows");
        int from = Math.max(0, (p.num("p", 1) - 1) * size);
        return new JSONArray(rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size())));
    }

    private static JSONArray first(List<JSONObject> rows, int limit) {
        return new JSONArray(rows.subList(0, Math.min(limit, rows.size())));
    }

    private static boolean contains(JSONArray array, int value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(JSONObject row, String keyword, String... keys) {
        if (keyword.isEmpty()) {
            return true;
        }
        for (String key : keys) {
            if (row.optString(key).contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /** Stable, so sorting by a second key first keeps it as the tie-break. */
    private static void sortDesc(List<JSONObject> rows, final String key) {
        Collections.sort(rows, (a, b) -> Double.compare(b.optDouble(key, 0), a.optDouble(key, 0)));
    }

    private static JSONObject copy(JSONObject row) {
        return json(row.toString());
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject put(JSONObject object, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1] instanceof List ? new JSONArray((List<?>) pairs[i + 1]) : pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
