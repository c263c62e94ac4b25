// Stand-in for the publisher's config, passport and data servers: a small local HTTP server whose answers are computed from a JSON data file.
package com.caltanix.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PublisherServer {

    // Error codes (9 is never used: the SDK reads it as "IP locked").
    public static final int ERROR_UNKNOWN_GAME = 1;
    public static final int ERROR_BAD_SIGNATURE = 2;
    public static final int ERROR_UNKNOWN_ACCOUNT = 3;
    public static final int ERROR_WRONG_STATUS = 4;
    public static final int ERROR_SNS_NOT_BOUND = 5;
    public static final int ERROR_UNKNOWN_METHOD = 6;
    public static final int ERROR_BAD_PARAMS = 7;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer server;
    private final int port;
    private final JsonObject games;
    private final JsonObject accounts;
    private final List<JsonObject> events = new ArrayList<>();

    private PublisherServer(HttpServer server, int port, JsonObject data) {
        this.server = server;
        this.port = port;
        this.games = data != null ? data.getAsJsonObject("games") : new JsonObject();
        this.accounts = data != null ? data.getAsJsonObject("accounts") : new JsonObject();
    }

    /** Starts on the sandbox port of the settings file, or reuses a server already running there. */
    public static PublisherServer start() {
        String settingsFile = System.getProperty("cgsdk.settings", "src/main/assets/cgsdk_settings.json");
        String dataFile = System.getProperty("stub.server.data", "stubs/server-data.json");
        int port = URI.create(readJson(settingsFile).getAsJsonObject("sandbox").get("config_endpoint").getAsString()).getPort();
        try {
            return start(port, dataFile);
        } catch (UncheckedIOException e) {
            if (!(e.getCause() instanceof BindException)) {
                throw e;
            }
            System.out.println("[stub-server] port " + port + " is in use; reusing the server already running there (no local state)");
            return new PublisherServer(null, port, null);
        }
    }

    public static PublisherServer start(int port, String dataFile) {
        try {
            JsonObject data = readJson(dataFile);
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            PublisherServer s = new PublisherServer(http, http.getAddress().getPort(), data);
            for (String path : new String[]{"/config", "/data", "/passport/client", "/passport/server", "/passport/cn/"}) {
                http.createContext(path, s::handle);
            }
            http.start();
            System.out.println("[stub-server] publisher server listening on port " + s.port);
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject readJson(String file) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return port;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public synchronized List<JsonObject> events() {
        List<JsonObject> copy = new ArrayList<>();
        events.forEach(e -> copy.add(e.deepCopy()));
        return copy;
    }

    public synchronized JsonObject account(String fpid) {
        return accounts.has(fpid) ? accounts.getAsJsonObject(fpid).deepCopy() : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestURI().getPath(), parseForm(body), exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (RuntimeException e) {
            answer = error(ERROR_BAD_PARAMS, "bad request: " + e);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JsonObject answer(String path, Map<String, String> params, String auth) {
        JsonObject game = games.has(params.getOrDefault("game_id", "")) ? games.getAsJsonObject(params.get("game_id")) : null;
        if (game == null) {
            return error(ERROR_UNKNOWN_GAME, "unknown game");
        }
        if (auth == null || !auth.equals(sign(params, game.get("key").getAsString()))) {
            return error(ERROR_BAD_SIGNATURE, "bad signature");
        }
        if (path.startsWith("/config")) {
            return ok(game.getAsJsonObject("config").deepCopy());
        }
        if (path.startsWith("/data")) {
            return trace(params);
        }
        if (path.startsWith("/passport/cn/")) {
            return passport(path.substring("/passport/cn/".length()), params, true);
        }
        return passport(params.get("method"), params, false);
    }

    private JsonObject trace(Map<String, String> params) {
        JsonObject event = new JsonObject();
        event.addProperty("event", params.get("event"));
        event.addProperty("event_type", Integer.parseInt(params.get("event_type")));
        String props = params.getOrDefault("properties", "");
        event.add("properties", props.isEmpty() ? new JsonObject() : JsonParser.parseString(props).getAsJsonObject());
        event.addProperty("user_id", params.getOrDefault("user_id", ""));
        event.addProperty("game_id", params.get("game_id"));
        events.add(event);
        System.out.println("[data] event=" + params.get("event") + " type=" + event.get("event_type") + " user="
                + params.getOrDefault("user_id", "") + " properties=" + event.get("properties"));
        JsonObject data = new JsonObject();
        data.addProperty("received", events.size());
        return ok(data);
    }

    private JsonObject passport(String method, Map<String, String> params, boolean china) {
        if ("checkSnsToken".equals(method) && !china) {
            return checkSnsToken(params.getOrDefault("access_token", ""), params.getOrDefault("platform_id", ""));
        }
        if (!"get_account_info".equals(method) && !"removeUser".equals(method) && !"cancelRemove".equals(method)) {
            return error(ERROR_UNKNOWN_METHOD, "unknown method: " + method);
        }
        String fpid = params.get("fpid");
        JsonObject account = fpid != null && accounts.has(fpid) ? accounts.getAsJsonObject(fpid) : null;
        if (account == null) {
            return error(ERROR_UNKNOWN_ACCOUNT, "unknown account");
        }
        int general = account.get("remove_status_code_general").getAsInt();
        if ("removeUser".equals(method)) {
            if (general != 2) {
                return error(ERROR_WRONG_STATUS, "account is not in normal status");
            }
            LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
            account.addProperty("remove_status_code_general", 1);
            account.addProperty("remove_status_code", 1);
            account.addProperty("application_time", now.format(TIME));
            account.addProperty("delete_time", now.plusDays(account.get("delay_time").getAsInt()).format(TIME));
            account.addProperty("email", params.get("email"));
        } else if ("cancelRemove".equals(method)) {
            if (general != 1) {
                return error(ERROR_WRONG_STATUS, "account is not in removing status");
            }
            account.addProperty("remove_status_code_general", 2);
            account.addProperty("remove_status_code", 0);
            account.remove("application_time");
            account.remove("delete_time");
        }
        JsonObject data = new JsonObject();
        data.addProperty("fpid", fpid);
        if (china && "get_account_info".equals(method)) {
            data.add("remove_user", cnRemoveUser(account));
        } else {
            data.add("remove_status_code", account.get("remove_status_code"));
            data.add("remove_status_code_general", account.get("remove_status_code_general"));
        }
        return ok(data);
    }

    private static JsonObject cnRemoveUser(JsonObject account) {
        JsonObject removeUser = new JsonObject();
        removeUser.add("code", account.get("remove_status_code"));
        removeUser.add("code_general", account.get("remove_status_code_general"));
        if (account.get("remove_status_code_general").getAsInt() == 1 && account.has("delete_time")) {
            LocalDateTime deleteTime = LocalDateTime.parse(account.get("delete_time").getAsString(), TIME);
            removeUser.add("application_time", account.get("application_time"));
            removeUser.add("delete_time", account.get("delete_time"));
            removeUser.addProperty("surplus_time", Math.max(0, Duration.between(LocalDateTime.now(ZoneOffset.UTC), deleteTime).getSeconds()));
            removeUser.add("delay_time", account.get("delay_time"));
        }
        return removeUser;
    }

    private JsonObject checkSnsToken(String accessToken, String platformId) {
        if (accessToken.isEmpty()) {
            return error(ERROR_BAD_PARAMS, "missing access_token");
        }
        String[] parts = platformId.split(":", 2);
        String uid = parts.length == 2 ? parts[1] : "";
        // "fb" and "fb-business" name the same platform.
        String platform = parts[0].equals("fb-business") ? "fb" : parts[0];
        for (Map.Entry<String, JsonElement> e : accounts.entrySet()) {
            JsonObject social = e.getValue().getAsJsonObject().getAsJsonObject("social");
            for (String key : new String[]{platform, platform.equals("fb") ? "fb-business" : platform}) {
                if (!uid.isEmpty() && social != null && social.has(key) && uid.equals(social.get(key).getAsString())) {
                    JsonObject data = new JsonObject();
                    data.addProperty("fpid", e.getKey());
                    return ok(data);
                }
            }
        }
        return error(ERROR_SNS_NOT_BOUND, "sns account not bound");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Lowercase hex HMAC-SHA256 of the params sorted by key, joined as k=v&k=v. */
    static String sign(Map<String, String> params, String key) {
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            message.append(message.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return String.format("%064x", new BigInteger(1, mac.doFinal(message.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject error(int code, String msg) {
        JsonObject data = new JsonObject();
        data.addProperty("msg", msg);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.addProperty("error", code);
        answer.add("data", data);
        return answer;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }
}
