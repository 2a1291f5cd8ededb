// Stand-in for the app's backend (api-host.example, ad-host.example, lineapi.example, api.linkhub.example):
// a small HTTP server on 127.0.0.1 with users and points in memory and the seed data in stubs/server/data.
//
// Wire format (the app side: rxhttp.RxHttp, base/ResponseParser, base/ADResponseConverter, util/Tools):
// - Requests: POST https://HOST/PATH (GET for the zips); RxHttp sends them to ${koreavpn.backend}/HOST/PATH.
//   Body: the JSON text of Tools.buildParams: {"language":"us","app_version":1,"device_id":"...","user_id":"10001"
//   (once logged in), ...the call's own fields (free_id; line_group_id from Tools.buildAdParams)}, sent as
//   application/json; a body of another type is not read.
// - Main API (api-host.example, asResponse): flat envelope {"code":200,"msg":"ok", ...payload fields}.
//   Ad and points hosts (asADResponse/asADResponseList): {"code":200,"msg":"ok","data":<T or [T...]>}.
//   A failure is {"code":<code>,"msg":"..."} (still HTTP 200); the app turns it into ParseException(code, msg).
// - Codes: 200 ok; 400 bad request; 401 unknown user; 402 points not enough; 403 device refused;
//   409 already signed in today. Unknown paths answer HTTP 404.
// - unlock.php answers plain text: Base64(12-byte random IV + AES/GCM/NoPadding ciphertext, 128-bit tag) of
//   {"code":"200","message":"..."} (or code "400"/"401"/"402"), AES key = SHA-256 of the host's key in UTF-8:
//   lineapi.example "DECRYPT_KEY_PLACEHOLDER", api.linkhub.example "API_KEY_PLACEHOLDER" (Tools.decryptParams opens it).
// - Endpoints (by the last path segment; getuserline.php and signlist.php on any host):
//   api_url_.php     -> data:{update_app,lang_package,free_login,line:{url:"https://api-host.example/api/NAME.php"}}
//   lang_package.php -> lang_package_info:{lang_package_log_md5, lang_package_log_url (.../download/lang.zip)}
//   free_login.php   -> user_info:{userId,uuid}, one user per free_id; 403 for the seed's refused_devices
//   line.php         -> app_lang (the request's language), line_zip_info:{line_zip_md5, line_zip_url (.../download/line.zip)}
//   update_app.php   -> update_info: 1 if current_version > app_version; app_update_info:{app_update_force:
//                       1 if app_version < minimum_version}
//   adlist.php       -> data:{adlist:[{ad_key,ad_id}...]} (splash, load_interstitial, signin, banner)
//   getuserline.php  -> data:[{line_group_id, line_group_type:"2", isunlock: 1 unlocked / 2 locked,
//                       unlock_time:"yyyy-MM-dd HH:mm" or "", line_group_score}] for each VIP group of the seed
//   unlock.php       -> spends the group's score from the user's points and unlocks it for unlock_hours; 402 if short
//   signlist.php     -> data:{userscore, rewardlist:[7 x {isok:0|1, scroe}]} for Monday..Sunday of this week
//   sign.php         -> adds today's sign_points once a day -> data:{userscore}; 409 on a second sign the same day
// - lang.zip: "config" ([{langKey,langName}]) and one file per langKey (key -> text); line.zip: one entry line.txt.
//   Entries carry a fixed time, so each zip and its md5 stay the same.
// - A path whose last segment is in failing answers HTTP 503, as a server that is down; seed can be changed.
//   With garbleUnlock set, unlock.php seals a text that is not JSON and unlocks nothing.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    private static final String DATA = "stubs/server/data/";
    private static final String API = "https://api-host.example/";
    private static final Map<String, String> KEYS = Map.of(
            "lineapi.example", "DECRYPT_KEY_PLACEHOLDER", "api.linkhub.example", "API_KEY_PLACEHOLDER");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final Gson gson = new Gson();
    private final HttpServer http;
    public final JsonObject seed;
    private final byte[] langZip;
    private final byte[] lineZip;
    private final Map<String, User> users = new HashMap<>();   // by free_id
    // the released version and the oldest one still allowed (from the seed)
    public volatile int currentVersion;
    public volatile int minimumVersion;
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    public volatile boolean garbleUnlock;

    private static class User {
        String userId;
        String uuid;
        int points;
        Map<String, LocalDateTime> unlocked = new HashMap<>();   // line_group_id -> until
        Set<LocalDate> signed = new HashSet<>();
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public BackendServer(int port) throws IOException {
        seed = gson.fromJson(read("settings.json"), JsonObject.class);
        currentVersion = seed.get("current_version").getAsInt();
        minimumVersion = seed.get("minimum_version").getAsInt();
        Map<String, String> lang = new LinkedHashMap<>();
        lang.put("config", read("lang/config"));
        for (JsonElement e : gson.fromJson(lang.get("config"), JsonArray.class)) {
            String key = e.getAsJsonObject().get("langKey").getAsString();
            lang.put(key, read("lang/" + key));
        }
        langZip = zip(lang);
        lineZip = zip(Map.of("line.txt", read("line.txt")));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public BackendServer start() {
        http.start();
        return this;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        String host = path.length > 2 ? path[1] : "";
        String name = path[path.length - 1];
        // as a JSON API does, a body is read only when it is sent as application/json
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JsonObject req = type == null || !type.startsWith("application/json") ? null
                : gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        if (req == null) {
            req = new JsonObject();
        }
        if (failing.contains(name)) {
            send(ex, 503, new byte[0]);
            return;
        }
        if (name.equals("lang.zip") || name.equals("line.zip")) {
            send(ex, 200, name.equals("lang.zip") ? langZip : lineZip);
            return;
        }
        if (name.equals("unlock.php") && KEYS.containsKey(host)) {
            String answer = garbleUnlock ? "not json" : unlock(req);
            send(ex, 200, seal(answer, KEYS.get(host)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject res = envelope(200, "ok");
        try {
            switch (name) {
                case "api_url_.php":
                    JsonObject data = new JsonObject();
                    for (String api : new String[]{"update_app", "lang_package", "free_login", "line"}) {
                        data.add(api, gson.toJsonTree(Map.of("url", API + "api/" + api + ".php")));
                    }
                    res.add("data", data);
                    break;
                case "lang_package.php":
                    res.add("lang_package_info", gson.toJsonTree(Map.of("lang_package_log_md5", md5(langZip),
                            "lang_package_log_url", API + "download/lang.zip")));
                    break;
                case "free_login.php":
                    User u = login(str(req, "free_id"));
                    res.add("user_info", gson.toJsonTree(Map.of("userId", u.userId, "uuid", u.uuid)));
                    break;
                case "line.php":
                    res.addProperty("app_lang", str(req, "language"));
                    res.add("line_zip_info", gson.toJsonTree(Map.of("line_zip_md5", md5(lineZip),
                            "line_zip_url", API + "download/line.zip")));
                    break;
                case "update_app.php":
                    int version = Integer.parseInt(str(req, "app_version"));
                    res.addProperty("update_info", currentVersion > version ? 1 : 0);
                    res.add("app_update_info", gson.toJsonTree(Map.of("app_update_force", version < minimumVersion ? 1 : 0)));
                    break;
                case "adlist.php":
                    JsonObject ads = new JsonObject();
                    ads.add("adlist", seed.get("adlist"));
                    res.add("data", ads);
                    break;
                case "getuserline.php":
                    res.add("data", userLines(user(req)));
                    break;
                case "signlist.php":
                    res.add("data", signList(user(req)));
                    break;
                case "sign.php":
                    res.add("data", sign(user(req)));
                    break;
                default:
                    send(ex, 404, new byte[0]);
                    return;
            }
        } catch (Fail f) {
            res = envelope(f.code, f.getMessage());
        } catch (RuntimeException e) {
            res = envelope(400, "bad request");
        }
        send(ex, 200, res.toString().getBytes(StandardCharsets.UTF_8));
    }

    private User login(String freeId) {
        if (freeId.isEmpty()) {
            throw new Fail(400, "free_id missing");
        }
        for (JsonElement e : seed.getAsJsonArray("refused_devices")) {
            if (e.getAsString().equals(freeId)) {
                throw new Fail(403, "This device is not allowed to log in");
            }
        }
        return users.computeIfAbsent(freeId, k -> {
            User u = new User();
            u.userId = String.valueOf(10001 + users.size());
            u.uuid = UUID.randomUUID().toString();
            u.points = seed.get("start_points").getAsInt();
            return u;
        });
    }

    private User user(JsonObject req) {
        String id = str(req, "user_id");
        for (User u : users.values()) {
            if (u.userId.equals(id)) {
                return u;
            }
        }
        throw new Fail(401, "unknown user");
    }

    private JsonArray userLines(User u) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> g : seed.getAsJsonObject("vip_groups").entrySet()) {
            LocalDateTime until = u.unlocked.get(g.getKey());
            boolean open = until != null && until.isAfter(LocalDateTime.now());
            JsonObject line = new JsonObject();
            line.addProperty("line_group_id", g.getKey());
            line.addProperty("line_group_type", "2");
            line.addProperty("isunlock", open ? 1 : 2);
            line.addProperty("unlock_time", open ? until.format(TIME) : "");
            line.addProperty("line_group_score", g.getValue().getAsString());
            list.add(line);
        }
        return list;
    }

    // unlock.php: the answer before sealing
    private String unlock(JsonObject req) {
        JsonObject res = new JsonObject();
        try {
            User u = user(req);
            JsonElement score = seed.getAsJsonObject("vip_groups").get(str(req, "line_group_id"));
            if (score == null) {
                throw new Fail(400, "not a VIP line");
            }
            if (u.points < score.getAsInt()) {
                throw new Fail(402, "points not enough");
            }
            u.points -= score.getAsInt();
            LocalDateTime until = LocalDateTime.now().plusHours(seed.get("unlock_hours").getAsInt());
            u.unlocked.put(str(req, "line_group_id"), until);
            res.addProperty("code", "200");
            res.addProperty("message", "Unlocked until " + until.format(TIME));
        } catch (Fail f) {
            res.addProperty("code", String.valueOf(f.code));
            res.addProperty("message", f.getMessage());
        }
        return res.toString();
    }

    private JsonObject signList(User u) {
        JsonArray days = new JsonArray();
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        JsonArray points = seed.getAsJsonArray("sign_points");
        for (int i = 0; i < 7; i++) {
            JsonObject day = new JsonObject();
            day.addProperty("isok", u.signed.contains(monday.plusDays(i)) ? 1 : 0);
            day.addProperty("scroe", points.get(i).getAsString());
            days.add(day);
        }
        JsonObject data = new JsonObject();
        data.addProperty("userscore", String.valueOf(u.points));
        data.add("rewardlist", days);
        return data;
    }

    private JsonObject sign(User u) {
        LocalDate today = LocalDate.now();
        if (!u.signed.add(today)) {
            throw new Fail(409, "already signed in today");
        }
        u.points += seed.getAsJsonArray("sign_points").get(today.getDayOfWeek().getValue() - 1).getAsInt();
        JsonObject data = new JsonObject();
        data.addProperty("userscore", String.valueOf(u.points));
        return data;
    }

    // unlock.php's sealing: Base64(IV + AES/GCM ciphertext), AES key = SHA-256(key)
    private static String seal(String text, String key) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[12 + sealed.length];
            System.arraycopy(iv, 0, out, 0, 12);
            System.arraycopy(sealed, 0, out, 12, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject envelope(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static String str(JsonObject req, String key) {
        JsonElement e = req.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(DATA + name)), StandardCharsets.UTF_8);
    }

    private static byte[] zip(Map<String, String> files) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                ZipEntry entry = new ZipEntry(f.getKey());
                entry.setTimeLocal(LocalDateTime.of(2020, 1, 1, 0, 0));
                zos.putNextEntry(entry);
                zos.write(f.getValue().getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
