/*
 * Stand-in for the vendor's account server (https://cs.vendor.example/db/api/<action>.php, the
 * default base URL of com.dorrotia.controlapp.api.ApiClient, which reads the system property
 * "api.base" instead when it is set). It answers every action that the app's code sends, in the
 * JSON form of the app's request and response classes (app.model), from state kept in memory:
 * accounts with their profiles, log-in tokens (check_login), keys (get_jwt_key), saved device
 * settings, equalizer share codes, firmware records with their images, and the current Android app
 * version. It listens on 127.0.0.1 only.
 *
 * Its data: the Android app version is "1.0" (the manifest's versionName) unless main's second
 * argument gives another; firmware records come from main's further arguments
 * (model:version:leftImageFile:rightImageFile[:note], "-" for a side without an image) or from
 * addFirmware. Mail (sendmail) can't leave the machine: the mail that carries a new password is
 * printed on standard output.
 */
package accountserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class AccountServer {

    /** The texts that ApiResponse.parseErrorStatus and its subclasses know. */
    static final String UNAUTHORIZED = "Unauthorized";
    static final String WRONG_PASSWORD = "Unauthorized, customer wrong pwd";
    static final String EMAIL_EXISTS = "email exists";
    static final String EMPTY_EMAIL = "Empty email";
    static final String BAD_EMAIL = "Email not found or illegal";
    static final String NO_ACCOUNT = "account not exist";
    static final String UNREGISTERED = "Unregistered email";

    /** A key lives as long as the app keeps it (ApiClient.fetchUserKey): 90 minutes. */
    static final long KEY_LIFETIME = 90 * 60 * 1000L;

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** Actions whose answer is account data: they need a valid key for that account. */
    private static final Set<String> ACCOUNT_ACTIONS = Set.of("get_user_data", "update_user_data");

    /** Actions that keep the posted settings of a device (the app sends them with appendKey). */
    private static final Set<String> SETTINGS_ACTIONS = Set.of("app_sound_setting_V1_3", "app_earphone_setting_V1_3",
            "app_control_surround_sound", "app_set_countdown", "app_run_in_tool", "app_tailorID",
            "app_product_info_V1_3");

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    /** email -> account: the register request's fields (password, name, birthdate, sex, phone, race, registerArea). */
    private final Map<String, JsonObject> accounts = new HashMap<>();
    /** log-in token -> email */
    private final Map<String, String> tokens = new HashMap<>();
    /** key -> token it was issued for */
    private final Map<String, String> keys = new HashMap<>();
    private final Map<String, Long> keyExpiry = new HashMap<>();
    /** action|email|macAddress -> the last settings posted */
    private final Map<String, JsonObject> settings = new HashMap<>();
    /** share code -> the equalizer bands it was issued for */
    private final Map<String, JsonArray> shareCodes = new HashMap<>();
    private final List<Firmware> firmware = new ArrayList<>();
    private String androidVersion = "1.0";
    private String androidVersionDate = stamp();

    private static final class Firmware {
        String model;
        String version;
        byte[][] images;
        String note;
        String lastModify;
    }

    private AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/db/api/", this::handleAction);
        server.createContext("/db/firmware/", this::handleFirmwareImage);
    }

    public static AccountServer start(int port) {
        try {
            AccountServer accountServer = new AccountServer(port);
            accountServer.server.start();
            return accountServer;
        } catch (IOException e) {
            throw new IllegalStateException("Can't listen on 127.0.0.1:" + port, e);
        }
    }

    /** The base URL for ApiClient's "api.base", ending in "/db/api/". */
    public String baseUrl() {
        return root() + "/db/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The last settings that a device posted with the action, or null. */
    public synchronized JsonObject savedSettings(String action, String email, String macAddress) {
        return settings.get(action + "|" + email + "|" + macAddress);
    }

    public synchronized void setAndroidVersion(String version) {
        androidVersion = version;
        androidVersionDate = stamp();
    }

    /** Adds a firmware record; the newest record of a model is the one offered. A null image means that side has none. */
    public synchronized void addFirmware(String model, String version, byte[] left, byte[] right, String note) {
        Firmware record = new Firmware();
        record.model = model;
        record.version = version;
        record.images = new byte[][] {left, right};
        record.note = note;
        record.lastModify = stamp();
        firmware.add(record);
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** yyyyMMdd HH:mm:ss, the form that FirmwareResponse.formatLastModify reads. */
    private static String stamp() {
        return new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date());
    }

    // ---- HTTP ----

    private void handleAction(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String action = path.substring("/db/api/".length());
            if (!action.endsWith(".php")) {
                send(exchange, 404, new byte[0]);
                return;
            }
            action = action.substring(0, action.length() - ".php".length());
            JsonObject body;
            try {
                JsonElement element = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                send(exchange, 200, error("Bad request").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject answer;
            synchronized (this) {
                answer = answer(action, body);
            }
            if (answer == null) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** GET /db/firmware/<record>/<left|right>.bin: the image that a get_firmware URL names. */
    private void handleFirmwareImage(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] parts = exchange.getRequestURI().getPath().substring("/db/firmware/".length()).split("/");
            byte[] image = null;
            synchronized (this) {
                try {
                    int index = Integer.parseInt(parts[0]);
                    int side = parts[1].equals("left.bin") ? 0 : parts[1].equals("right.bin") ? 1 : -1;
                    if (side >= 0 && index >= 0 && index < firmware.size()) {
                        image = firmware.get(index).images[side];
                    }
                } catch (RuntimeException e) {
                    image = null;
                }
            }
            if (image == null) {
                send(exchange, 404, new byte[0]);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(exchange, 200, image);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        if (code == 200 && exchange.getResponseHeaders().getFirst("Content-Type") == null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    // ---- actions ----

    /** The answer to an action, or null for an action that the server doesn't have. */
    private JsonObject answer(String action, JsonObject body) {
        String key = text(body, "key");
        if (ACCOUNT_ACTIONS.contains(action)) {
            String email = keyOwner(key);
            if (email == null || !email.equals(text(body, "email"))) {
                return error(UNAUTHORIZED);
            }
        } else if (key != null && keyOwner(key) == null) {
            // Device actions also run without a log-in (the app then sends no key), but a key
            // that is sent must be valid.
            return error(UNAUTHORIZED);
        }
        body.remove("key");
        if (SETTINGS_ACTIONS.contains(action)) {
            settings.put(action + "|" + text(body, "email") + "|" + text(body, "macAddress"), body);
            return ok();
        }
        switch (action) {
            case "app_user_register": return register(body);
            case "check_login": return checkLogin(body);
            case "get_jwt_key": return jwtKey(body);
            case "get_user_data": return userData(body);
            case "update_user_data": return updateUserData(body);
            case "sendmail": return sendMail(body);
            case "user_deletion": return deleteAccount(body);
            case "get_android_version": return androidVersion();
            case "get_firmware": return firmware(body);
            case "app_get_eq_share_code": return issueShareCode(body);
            case "app_scan_share_code": return scanShareCode(body);
            default: return null;
        }
    }

    private JsonObject register(JsonObject body) {
        String email = text(body, "email");
        JsonObject checked = checkEmail(email);
        if (checked != null) {
            return checked;
        }
        if (accounts.containsKey(email)) {
            return error(EMAIL_EXISTS);
        }
        String password = text(body, "password");
        if (password == null || password.isEmpty()) {
            return error("Empty password");
        }
        body.remove("email");
        accounts.put(email, body);
        return ok();
    }

    private JsonObject checkLogin(JsonObject body) {
        String email = text(body, "email");
        JsonObject checked = checkEmail(email);
        if (checked != null) {
            return checked;
        }
        JsonObject account = accounts.get(email);
        if (account == null) {
            return error(BAD_EMAIL);
        }
        if (!text(account, "password").equals(text(body, "password"))) {
            return error(WRONG_PASSWORD);
        }
        String token = newSecret();
        tokens.put(token, email);
        JsonObject answer = ok();
        answer.addProperty("token", token);
        return answer;
    }

    private JsonObject jwtKey(JsonObject body) {
        String token = text(body, "token");
        if (token == null || !tokens.containsKey(token)) {
            // "Invalid token": the token itself is unknown, which no new key can mend.
            return error("Invalid token");
        }
        String key = newSecret();
        keys.put(key, token);
        keyExpiry.put(key, System.currentTimeMillis() + KEY_LIFETIME);
        JsonObject answer = ok();
        answer.addProperty("key", key);
        return answer;
    }

    /** The account email that a key was issued for, or null when the key is unknown, expired or revoked. */
    private String keyOwner(String key) {
        if (key == null || !keys.containsKey(key)) {
            return null;
        }
        if (System.currentTimeMillis() >= keyExpiry.get(key)) {
            keys.remove(key);
            keyExpiry.remove(key);
            return null;
        }
        return tokens.get(keys.get(key));
    }

    private JsonObject userData(JsonObject body) {
        JsonObject account = accounts.get(text(body, "email"));
        if (account == null) {
            return error(BAD_EMAIL);
        }
        JsonObject data = new JsonObject();
        for (String field : new String[] {"name", "birthdate", "phone", "race"}) {
            data.addProperty(field, text(account, field));
        }
        data.addProperty("sex", account.has("sex") ? account.get("sex").getAsInt() : 0);
        JsonObject answer = ok();
        answer.add("data", data);
        return answer;
    }

    private JsonObject updateUserData(JsonObject body) {
        String email = text(body, "email");
        JsonObject account = accounts.get(email);
        if (account == null) {
            return error(BAD_EMAIL);
        }
        for (String field : new String[] {"name", "birthdate", "phone", "race", "sex"}) {
            if (body.has(field)) {
                account.add(field, body.get(field));
            } else {
                account.remove(field);
            }
        }
        String password = text(body, "password");
        if (password != null) {
            account.addProperty("password", password);
            // A new password ends the log-ins made with the old one; the app logs in again.
            revoke(email);
        }
        return ok();
    }

    private JsonObject sendMail(JsonObject body) {
        String email = text(body, "email");
        if (email == null || email.isEmpty()) {
            return error(EMPTY_EMAIL);
        }
        JsonObject account = accounts.get(email);
        if (account == null) {
            JsonObject answer = error(UNREGISTERED);
            answer.addProperty("data", UNREGISTERED);
            return answer;
        }
        String password = newSecret().substring(0, 10);
        account.addProperty("password", password);
        revoke(email);
        System.out.println("[account server] mail to " + email + ": your new password is " + password);
        return ok();
    }

    private JsonObject deleteAccount(JsonObject body) {
        String email = text(body, "Email");
        JsonObject account = email == null ? null : accounts.get(email);
        if (account == null || !text(account, "password").equals(text(body, "Password"))) {
            return error(NO_ACCOUNT);
        }
        accounts.remove(email);
        revoke(email);
        settings.keySet().removeIf(k -> k.split("\\|", -1)[1].equals(email));
        return ok();
    }

    private JsonObject androidVersion() {
        JsonObject data = new JsonObject();
        data.addProperty("id", "1");
        data.addProperty("android_version", androidVersion);
        data.addProperty("date", androidVersionDate);
        data.addProperty("last_modify", androidVersionDate);
        JsonObject answer = ok();
        answer.add("data", data);
        return answer;
    }

    /** Offers each side of the model's newest record whose version differs from the one the device reports. */
    private JsonObject firmware(JsonObject body) {
        String model = text(body, "model");
        int index = -1;
        for (int i = firmware.size() - 1; i >= 0; i--) {
            if (firmware.get(i).model.equals(model)) {
                index = i;
                break;
            }
        }
        // The app reads data on every success, so a model without records gets an empty one.
        JsonObject data = new JsonObject();
        if (index >= 0) {
            Firmware record = firmware.get(index);
            String[] sides = {"left", "right"};
            for (int side = 0; side < 2; side++) {
                if (record.images[side] != null && !record.version.equals(text(body, sides[side] + "_version"))) {
                    String prefix = sides[side] + "_";
                    // The app shows the "c" parameter as the update code.
                    data.addProperty(prefix + "firmware", root() + "/db/firmware/" + index + "/" + sides[side] + ".bin?c=" + record.version);
                    data.addProperty(prefix + "last_modify", record.lastModify);
                    for (String language : new String[] {"en", "jp", "kr", "tw", "vn"}) {
                        data.addProperty(prefix + "note_" + language, record.note);
                    }
                }
            }
        }
        JsonObject answer = ok();
        answer.add("data", data);
        return answer;
    }

    /**
     * Issues a code for the equalizer settings last saved for this device (app_sound_setting_V1_3).
     * With none saved yet it answers success with no code: the app then uploads its current
     * settings and asks again.
     */
    private JsonObject issueShareCode(JsonObject body) {
        JsonObject saved = settings.get("app_sound_setting_V1_3|" + text(body, "email") + "|" + text(body, "macAddress"));
        JsonObject data = new JsonObject();
        JsonObject answer = ok();
        answer.add("data", data);
        if (saved == null || !saved.has("eq") || !saved.get("eq").isJsonArray()) {
            return answer;
        }
        String code;
        do {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                builder.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
            }
            code = builder.toString();
        } while (shareCodes.containsKey(code));
        shareCodes.put(code, saved.getAsJsonArray("eq").deepCopy());
        data.addProperty("EQShare_code", code);
        return answer;
    }

    /** The bands of a share code as eq1..eq10, "type;frequency;gain;factor" each. */
    private JsonObject scanShareCode(JsonObject body) {
        JsonArray bands = shareCodes.get(text(body, "EQShare_code"));
        JsonObject answer = ok();
        if (bands == null) {
            // An unknown code finds no settings: the app reads a success without bands as an
            // invalid share code.
            return answer;
        }
        JsonObject eq = new JsonObject();
        for (int i = 0; i < bands.size() && i < 10; i++) {
            JsonObject band = bands.get(i).getAsJsonObject();
            eq.addProperty("eq" + (i + 1), number(band, "type") + ";" + number(band, "frequency") + ";"
                    + number(band, "gain") + ";" + number(band, "factor"));
        }
        JsonObject data = new JsonObject();
        data.add("eq", eq);
        answer.add("data", data);
        return answer;
    }

    // ---- helpers ----

    private static JsonObject checkEmail(String email) {
        if (email == null || email.isEmpty()) {
            return error(EMPTY_EMAIL);
        }
        return EMAIL.matcher(email).matches() ? null : error(BAD_EMAIL);
    }

    /** Ends every log-in of an account: its tokens and the keys issued for them. */
    private void revoke(String email) {
        tokens.values().removeIf(email::equals);
        keys.entrySet().removeIf(entry -> !tokens.containsKey(entry.getValue()));
        keyExpiry.keySet().retainAll(keys.keySet());
    }

    private String newSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String text(JsonObject object, String field) {
        JsonElement element = object.get(field);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String number(JsonObject object, String field) {
        JsonElement element = object.get(field);
        return element == null || element.isJsonNull() ? "0" : element.getAsString();
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "1");
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "0");
        answer.addProperty("err_msg", message);
        return answer;
    }

    /** args: [port (8080)] [Android app version] [model:version:leftImageFile:rightImageFile[:note] ...] */
    public static void main(String[] args) throws IOException {
        AccountServer accountServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) {
            accountServer.setAndroidVersion(args[1]);
        }
        for (int i = 2; i < args.length; i++) {
            String[] parts = args[i].split(":", 5);
            accountServer.addFirmware(parts[0], parts[1], image(parts[2]), image(parts[3]), parts.length > 4 ? parts[4] : null);
        }
        System.out.println("[account server] listening on " + accountServer.baseUrl());
    }

    private static byte[] image(String file) throws IOException {
        return file.equals("-") ? null : Files.readAllBytes(Path.of(file));
    }
}
