/*
 * Stand-in for the app's API server (https://www.api-host.example/api/v12/), which cannot be had
 * here: a small local replacement on the JDK's com.sun.net.httpserver, bound to 127.0.0.1. It
 * answers from its data folder, by default stubs/server/data under the working directory or the
 * folder named by the system property api.server.data:
 *   store.json      panels, headers, buttons, categories (magazine ids) and page_size
 *   magazines.json  the magazines of the store
 *   settings.json   the app settings
 *   users.json      username, password and uid of the users who can log in, the products each
 *                   owns (owns) and the instructions force_logout and recreate_guest_credentials
 *                   that the settings give that user once
 *   issues/<id>.json  an issue: its fields, pages (title, text, pdf, thumbnail, overlay file names),
 *                   hotspots, articles and categories
 *   files/          the files served under files/
 * Every {base} in the JSON files is replaced by the base URL. Accounts, bookmarks, owned products
 * and nonces live in memory only. An issue's contents go only to an account that owns its
 * magazine; a nonce is good for one verified receipt.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Replies use the app's envelope {status_code, message, response} (100 is success), except
 * user/guest and purchase/nonce|verify, which answer a flat {code, ...}, user/login, which
 * answers a page, and files/, which answers the file.
 */
public class ApiServer {
    private static final String PREFIX = "/api/v12/";

    private static final int OK = 100;
    private static final int FAILED = 101;
    private static final int ALREADY_OWNED = 102;
    private static final int NOT_FOUND = 104;

    private final File dataDir;
    private final HttpServer http;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();

    // uid -> token, for guests and logged in users
    private final Map<String, String> tokens = new HashMap<>();
    // uid -> owned product ids
    private final Map<String, Set<String>> owned = new HashMap<>();
    // uid + "/" + issue id -> 1-based page
    private final Map<String, Integer> bookmarks = new HashMap<>();
    // nonce -> {uid, product id}
    private final Map<Long, String[]> nonces = new HashMap<>();
    // uid + "/" + instruction, for the instructions of users.json already given
    private final Set<String> served = new HashSet<>();

    private ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(PREFIX, this::handle);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
    }

    public static ApiServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("api.server.data", "stubs/server/data")));
    }

    /**
     * @param port 0 for any free port
     */
    public static ApiServer start(int port, File dataDir) throws IOException {
        ApiServer server = new ApiServer(port, dataDir);
        server.http.start();
        return server;
    }

    /**
     * For example http://127.0.0.1:<port>/api/v12/, the form of ApiClient.baseUrl.
     */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath().substring(PREFIX.length());
            String[] parts = path.split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
            }
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(method)) {
                params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String uid = account(exchange);
            boolean get = "GET".equals(method);
            boolean post = "POST".equals(method);

            if (get && path.equals("store")) {
                store(exchange, uid);
            } else if (get && path.equals("settings")) {
                settings(exchange, uid);
            } else if (get && parts.length == 2 && parts[0].equals("category")) {
                category(exchange, uid, parts[1], params.get("page"));
            } else if (get && parts.length >= 2 && parts[0].equals("issue") && readIssue(parts[1]) != null && !ownsIssue(uid, parts[1])) {
                sendEnvelope(exchange, FAILED, "Issue not owned", null);
            } else if (get && parts.length == 2 && parts[0].equals("issue")) {
                issue(exchange, uid, parts[1], !"0".equals(params.get("bookmark")), !"0".equals(params.get("services")));
            } else if (get && parts.length == 3 && parts[0].equals("issue")
                    && (parts[2].equals("hotspots") || parts[2].equals("articles") || parts[2].equals("categories"))) {
                xformAssets(exchange, parts[1], parts[2]);
            } else if (get && parts.length == 3 && parts[0].equals("issue") && parts[2].equals("search")) {
                search(exchange, parts[1], params.get("q"));
            } else if (post && parts.length == 3 && parts[0].equals("issue") && parts[2].equals("bookmark")) {
                bookmark(exchange, uid, parts[1], params.get("page"));
            } else if (post && path.equals("user/guest")) {
                guest(exchange);
            } else if ((get || post) && path.equals("user/login")) {
                login(exchange, post, params.get("username"), params.get("password"));
            } else if (post && path.equals("purchase/nonce")) {
                nonce(exchange, uid, params.get("product_id"));
            } else if (post && path.equals("purchase/verify")) {
                verify(exchange, uid, params.get("signed_data"), params.get("signature"), params.get("nonce"));
            } else if (post && path.equals("purchase/free")) {
                unlockFree(exchange, uid, params.get("product_id"));
            } else if (get && parts.length == 2 && parts[0].equals("files")) {
                file(exchange, parts[1]);
            } else {
                send(exchange, 404, "application/json", envelope(NOT_FOUND, "Not found", null).toString());
            }
        } catch (Exception e) {
            send(exchange, 500, "application/json", envelope(FAILED, String.valueOf(e), null).toString());
        } finally {
            exchange.close();
        }
    }

    // ---- settings, store and categories

    /**
     * The app settings, with force_logout and recreate_guest_credentials true only for an account
     * that users.json gives them to, and only the first time.
     */
    private void settings(HttpExchange exchange, String uid) throws IOException {
        JsonElement settings = readJson("settings.json");
        if (settings == null) {
            sendEnvelope(exchange, NOT_FOUND, "No settings", null);
        } else {
            JsonObject user = user(uid);
            for (String instruction : new String[] {"force_logout", "recreate_guest_credentials"}) {
                settings.getAsJsonObject().addProperty(instruction,
                        user != null && "true".equals(str(user, instruction)) && served.add(uid + "/" + instruction));
            }
            sendEnvelope(exchange, OK, "", settings);
        }
    }

    private void store(HttpExchange exchange, String uid) throws IOException {
        JsonObject store = readJson("store.json").getAsJsonObject();
        JsonObject reply = new JsonObject();
        reply.add("panels", store.get("panels"));
        reply.add("headers", store.get("headers"));
        reply.add("buttons", store.get("buttons"));
        JsonArray categories = new JsonArray();
        for (JsonElement category : store.getAsJsonArray("categories")) {
            categories.add(categoryPage(store, category.getAsJsonObject(), 1, uid));
        }
        reply.add("categories", categories);
        sendEnvelope(exchange, OK, "", reply);
    }

    private void category(HttpExchange exchange, String uid, String id, String page) throws IOException {
        JsonObject store = readJson("store.json").getAsJsonObject();
        int pageNumber = toInt(page, 1);
        for (JsonElement category : store.getAsJsonArray("categories")) {
            if (id.equals(str(category.getAsJsonObject(), "id")) && pageNumber >= 1) {
                sendEnvelope(exchange, OK, "", categoryPage(store, category.getAsJsonObject(), pageNumber, uid));
                return;
            }
        }
        sendEnvelope(exchange, NOT_FOUND, "Category not found", null);
    }

    /**
     * One page of a category's magazines (page_size of store.json each), with first_url and,
     * when more follow, next_url.
     */
    private JsonObject categoryPage(JsonObject store, JsonObject category, int page, String uid) throws IOException {
        String id = str(category, "id");
        JsonArray ids = category.getAsJsonArray("magazines");
        int pageSize = store.has("page_size") ? store.get("page_size").getAsInt() : 10;
        int from = (page - 1) * pageSize;
        int to = Math.min(from + pageSize, ids.size());

        JsonArray magazines = new JsonArray();
        for (int i = from; i < to; i++) {
            JsonObject magazine = findMagazine("id", ids.get(i).getAsString());
            if (magazine != null) {
                magazines.add(magazineFor(store, magazine, uid));
            }
        }

        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        reply.addProperty("name", str(category, "name"));
        reply.addProperty("first_url", baseUrl + "category/" + id + "?page=1");
        reply.addProperty("next_url", to < ids.size() ? baseUrl + "category/" + id + "?page=" + (page + 1) : null);
        reply.add("magazines", magazines);
        return reply;
    }

    /**
     * The magazine with its page count taken from its issue and is_owned for the account.
     */
    private JsonObject magazineFor(JsonObject store, JsonObject magazine, String uid) throws IOException {
        JsonObject reply = magazine.deepCopy();
        JsonObject issue = readIssue(str(magazine, "id"));
        if (issue != null) {
            reply.addProperty("pages", issue.getAsJsonArray("pages").size());
        }
        reply.addProperty("is_owned", owns(store, uid, str(magazine, "product_id")));
        return reply;
    }

    /**
     * The product itself or any subscription owned by the account: unlocked or bought here, or
     * given to the user in users.json.
     */
    private boolean owns(JsonObject store, String uid, String productId) throws IOException {
        Set<String> products = new HashSet<>(owned.getOrDefault(uid, Set.of()));
        JsonObject user = user(uid);
        if (user != null && user.has("owns")) {
            for (JsonElement product : user.getAsJsonArray("owns")) {
                products.add(product.getAsString());
            }
        }
        if (products.contains(productId)) {
            return true;
        }
        for (JsonElement subscription : store.getAsJsonObject("buttons").getAsJsonArray("android_subscriptions")) {
            if (products.contains(str(subscription.getAsJsonObject(), "product_id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the account owns the magazine of the issue: the free one unlocked, bought or
     * subscribed.
     */
    private boolean ownsIssue(String uid, String id) throws IOException {
        JsonObject magazine = findMagazine("id", id);
        return magazine != null && owns(readJson("store.json").getAsJsonObject(), uid, str(magazine, "product_id"));
    }

    // ---- issues

    private void issue(HttpExchange exchange, String uid, String id, boolean withBookmark, boolean withServices) throws IOException {
        JsonObject issue = readIssue(id);
        if (issue == null) {
            sendEnvelope(exchange, NOT_FOUND, "Issue not found", null);
            return;
        }

        JsonObject reply = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : issue.entrySet()) {
            String key = entry.getKey();
            if (!key.equals("pages") && !key.equals("hotspots") && !key.equals("articles") && !key.equals("categories")) {
                reply.add(key, entry.getValue());
            }
        }
        JsonArray pages = issue.getAsJsonArray("pages");
        reply.addProperty("id", id);
        reply.addProperty("end_page", pages.size());

        if (withServices) {
            JsonObject preview = new JsonObject();
            JsonObject overlay = new JsonObject();
            JsonObject pdf = new JsonObject();
            for (int i = 0; i < pages.size(); i++) {
                JsonObject page = pages.get(i).getAsJsonObject();
                String number = String.valueOf(i + 1);
                preview.addProperty(number, baseUrl + "files/" + str(page, "thumbnail"));
                overlay.addProperty(number, baseUrl + "files/" + str(page, "overlay"));
                pdf.addProperty(number, baseUrl + "files/" + str(page, "pdf"));
            }
            reply.add("preview_service", preview);
            reply.add("overlay_service", overlay);
            reply.add("pdf_service", pdf);
        }

        Integer page = uid == null ? null : bookmarks.get(uid + "/" + id);
        if (withBookmark && page != null) {
            JsonObject bookmark = new JsonObject();
            bookmark.addProperty("page", page);
            reply.add("bookmark", bookmark);
        }
        sendEnvelope(exchange, OK, "", reply);
    }

    private void xformAssets(HttpExchange exchange, String id, String kind) throws IOException {
        JsonObject issue = readIssue(id);
        if (issue == null) {
            sendEnvelope(exchange, NOT_FOUND, "Issue not found", null);
            return;
        }
        sendEnvelope(exchange, OK, "", issue.has(kind) ? issue.get(kind) : new JsonArray());
    }

    /**
     * Case-insensitive match in the articles' title and text and the pages' title and text.
     */
    private void search(HttpExchange exchange, String id, String query) throws IOException {
        JsonObject issue = readIssue(id);
        if (issue == null) {
            sendEnvelope(exchange, NOT_FOUND, "Issue not found", null);
            return;
        }
        if (query == null || query.trim().isEmpty()) {
            sendEnvelope(exchange, FAILED, "Missing query", null);
            return;
        }
        String needle = query.trim().toLowerCase(Locale.ROOT);

        JsonArray articles = new JsonArray();
        if (issue.has("articles")) {
            for (JsonElement element : issue.getAsJsonArray("articles")) {
                JsonObject article = element.getAsJsonObject();
                String text = str(article, "description").replaceAll("<[^>]*>", "");
                if ((str(article, "title") + " " + text).toLowerCase(Locale.ROOT).contains(needle)) {
                    articles.add(searchResult(str(article, "id"), str(article, "title"), str(article, "page"), text));
                }
            }
        }

        JsonArray pages = new JsonArray();
        JsonArray issuePages = issue.getAsJsonArray("pages");
        for (int i = 0; i < issuePages.size(); i++) {
            JsonObject page = issuePages.get(i).getAsJsonObject();
            String number = String.valueOf(i + 1);
            if ((str(page, "title") + " " + str(page, "text")).toLowerCase(Locale.ROOT).contains(needle)) {
                pages.add(searchResult(number, str(page, "title"), number, str(page, "text")));
            }
        }

        JsonObject reply = new JsonObject();
        reply.add("textmode_articles", articles);
        reply.add("pages", pages);
        sendEnvelope(exchange, OK, "", reply);
    }

    private static JsonObject searchResult(String id, String title, String page, String description) {
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        result.addProperty("title", title);
        result.addProperty("page", page);
        result.addProperty("description", description);
        return result;
    }

    private void bookmark(HttpExchange exchange, String uid, String id, String page) throws IOException {
        JsonObject issue = readIssue(id);
        int pageNumber = toInt(page, 0);
        if (uid == null) {
            sendEnvelope(exchange, FAILED, "Unknown account", null);
        } else if (issue == null) {
            sendEnvelope(exchange, NOT_FOUND, "Issue not found", null);
        } else if (pageNumber < 1 || pageNumber > issue.getAsJsonArray("pages").size()) {
            sendEnvelope(exchange, FAILED, "Invalid page", null);
        } else {
            bookmarks.put(uid + "/" + id, pageNumber);
            JsonObject bookmark = new JsonObject();
            bookmark.addProperty("page", pageNumber);
            sendEnvelope(exchange, OK, "", bookmark);
        }
    }

    // ---- accounts

    private void guest(HttpExchange exchange) throws IOException {
        String uid = "g" + randomHex(8);
        String token = randomHex(16);
        tokens.put(uid, token);
        JsonObject reply = new JsonObject();
        reply.addProperty("code", OK);
        reply.addProperty("uid", uid);
        reply.addProperty("token", token);
        sendJson(exchange, reply);
    }

    /**
     * The login page. Its KD.getResult() is null until the form is posted, then
     * {success: true, uid, token}, or once {success: false, message}.
     */
    private void login(HttpExchange exchange, boolean post, String username, String password) throws IOException {
        JsonObject result = null;
        if (post) {
            result = new JsonObject();
            JsonObject user = null;
            for (JsonElement element : readJson("users.json").getAsJsonArray()) {
                JsonObject candidate = element.getAsJsonObject();
                if (str(candidate, "username").equals(username) && str(candidate, "password").equals(password)) {
                    user = candidate;
                }
            }
            if (user == null) {
                result.addProperty("success", false);
                result.addProperty("message", "Wrong e-mail or password");
            } else {
                String uid = str(user, "uid");
                String token = tokens.get(uid);
                if (token == null) {
                    token = randomHex(16);
                    tokens.put(uid, token);
                }
                result.addProperty("success", true);
                result.addProperty("uid", uid);
                result.addProperty("token", token);
            }
        }

        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Log in</title>\n"
                + "<script>\nvar KD = (function () {\n"
                + "  var result = " + (result == null ? "null" : result.toString()) + ";\n"
                + "  return {getResult: function () { var r = result; if (r && !r.success) { result = null; } return r; }};\n"
                + "})();\n</script></head>\n<body>\n"
                + "<form method=\"post\" action=\"" + PREFIX + "user/login\">\n"
                + "<p><input type=\"email\" name=\"username\" placeholder=\"E-mail\"></p>\n"
                + "<p><input type=\"password\" name=\"password\" placeholder=\"Password\"></p>\n"
                + "<p><button type=\"submit\">Log in</button></p>\n"
                + "</form>\n</body></html>\n";
        send(exchange, 200, "text/html; charset=utf-8", page);
    }

    /**
     * The uid of the X_VALNOMEX_UID / X_VALNOMEX_TOKEN headers, or null when they name no account.
     */
    private String account(HttpExchange exchange) {
        String uid = exchange.getRequestHeaders().getFirst("X_VALNOMEX_UID");
        String token = exchange.getRequestHeaders().getFirst("X_VALNOMEX_TOKEN");
        return uid != null && token != null && token.equals(tokens.get(uid)) ? uid : null;
    }

    // ---- purchases

    private void nonce(HttpExchange exchange, String uid, String productId) throws IOException {
        JsonObject reply = new JsonObject();
        JsonObject store = readJson("store.json").getAsJsonObject();
        if (uid == null) {
            reply.addProperty("code", FAILED);
            reply.addProperty("message", "Unknown account");
        } else if (androidProductId(store, productId) == null) {
            reply.addProperty("code", FAILED);
            reply.addProperty("message", "Unknown product");
        } else if (owns(store, uid, productId)) {
            reply.addProperty("code", ALREADY_OWNED);
            reply.addProperty("message", "Already owned");
        } else {
            long nonce = random.nextLong() & 0xFFFFFFFFFFFFL;
            nonces.put(nonce, new String[] {uid, productId});
            reply.addProperty("code", OK);
            reply.addProperty("nonce", nonce);
        }
        sendJson(exchange, reply);
    }

    /**
     * Checks the receipt against a nonce issued to this account: its productId must be the
     * nonce product's android_product_id. The product is then owned by the account.
     */
    private void verify(HttpExchange exchange, String uid, String signedData, String signature, String nonce) throws IOException {
        JsonObject store = readJson("store.json").getAsJsonObject();
        String[] issued = nonces.get(toLong(nonce));
        String receiptProduct = null;
        try {
            receiptProduct = str(JsonParser.parseString(signedData).getAsJsonObject(), "productId");
        } catch (Exception e) {
            // not a receipt
        }

        String message = null;
        if (uid == null) {
            message = "Unknown account";
        } else if (issued == null || !issued[0].equals(uid)) {
            message = "Unknown nonce";
        } else if (signature == null || signature.isEmpty() || receiptProduct == null) {
            message = "Invalid receipt";
        } else if (!receiptProduct.equals(androidProductId(store, issued[1]))) {
            message = "Receipt does not match the product";
        }

        JsonObject reply = new JsonObject();
        if (message == null) {
            nonces.remove(toLong(nonce));
            owned.computeIfAbsent(uid, k -> new HashSet<>()).add(issued[1]);
            reply.addProperty("code", OK);
            reply.addProperty("product_id", issued[1]);
        } else {
            reply.addProperty("code", FAILED);
            reply.addProperty("message", message);
        }
        sendJson(exchange, reply);
    }

    private void unlockFree(HttpExchange exchange, String uid, String productId) throws IOException {
        JsonObject magazine = productId == null ? null : findMagazine("product_id", productId);
        if (uid == null) {
            sendEnvelope(exchange, FAILED, "Unknown account", null);
        } else if (magazine == null || !"0".equals(str(magazine, "android_product_id"))) {
            sendEnvelope(exchange, FAILED, "Not a free issue", null);
        } else {
            owned.computeIfAbsent(uid, k -> new HashSet<>()).add(productId);
            sendEnvelope(exchange, OK, "", null);
        }
    }

    /**
     * The android_product_id of a magazine or subscription product, or null for no such product.
     */
    private String androidProductId(JsonObject store, String productId) throws IOException {
        if (productId == null) {
            return null;
        }
        JsonObject magazine = findMagazine("product_id", productId);
        if (magazine != null) {
            return str(magazine, "android_product_id");
        }
        for (JsonElement element : store.getAsJsonObject("buttons").getAsJsonArray("android_subscriptions")) {
            if (productId.equals(str(element.getAsJsonObject(), "product_id"))) {
                return str(element.getAsJsonObject(), "android_product_id");
            }
        }
        return null;
    }

    // ---- files

    private void file(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(dataDir, "files"), name);
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !file.isFile()) {
            send(exchange, 404, "application/json", envelope(NOT_FOUND, "Not found", null).toString());
            return;
        }
        String type = "application/octet-stream";
        if (name.endsWith(".pdf")) {
            type = "application/pdf";
        } else if (name.endsWith(".jpg")) {
            type = "image/jpeg";
        } else if (name.endsWith(".mp3")) {
            type = "audio/mpeg";
        }
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    // ---- data folder

    /**
     * Reads a JSON file of the data folder with every {base} replaced by the base URL, or
     * returns null when it does not exist.
     */
    private JsonElement readJson(String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            return null;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{base}", baseUrl));
    }

    private JsonObject readIssue(String id) throws IOException {
        if (id == null || !id.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        JsonElement issue = readJson("issues/" + id + ".json");
        return issue == null ? null : issue.getAsJsonObject();
    }

    /**
     * The user of users.json with the uid, or null.
     */
    private JsonObject user(String uid) throws IOException {
        for (JsonElement element : readJson("users.json").getAsJsonArray()) {
            if (str(element.getAsJsonObject(), "uid").equals(uid)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject findMagazine(String key, String value) throws IOException {
        for (JsonElement element : readJson("magazines.json").getAsJsonArray()) {
            if (value.equals(str(element.getAsJsonObject(), key))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- helpers

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Long toLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static JsonObject envelope(int statusCode, String message, JsonElement response) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status_code", statusCode);
        envelope.addProperty("message", message);
        envelope.add("response", response == null ? JsonNull.INSTANCE : response);
        return envelope;
    }

    private static void sendEnvelope(HttpExchange exchange, int statusCode, String message, JsonElement response) throws IOException {
        sendJson(exchange, envelope(statusCode, message, response));
    }

    private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
