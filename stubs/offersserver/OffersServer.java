package offersserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the two outside servers the app talks to, the offers API (UPickManager.URL_BASE)
 * and the image server (ImageManager.URL_IMAGE_BASE), written from the app's own calls. It serves
 * the offers and categories in offers.json beside it and keeps users, tokens, saved and claimed
 * offers in memory. It listens on 127.0.0.1 only.
 */
public class OffersServer {

    public static final String DATA = "stubs/offersserver/offers.json";

    private final HttpServer server;
    private final JsonArray offers;
    private final JsonArray categories;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> deviceTokens = new HashMap<>();

    private static class Account {
        String token = UUID.randomUUID().toString();
        String country;
        List<Integer> categoryIds = new ArrayList<>();
        LinkedHashSet<String> saved = new LinkedHashSet<>();
        LinkedHashSet<String> claimed = new LinkedHashSet<>();
    }

    /**
     * Starts serving on the given port of 127.0.0.1; port 0 takes a free one (see getPort).
     */
    public OffersServer(int port) throws IOException {
        JsonObject data = JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8)).getAsJsonObject();
        offers = data.getAsJsonArray("offers");
        categories = data.getAsJsonArray("categories");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The base address both of the app's URL settings take for this server.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonObject body = null;
            if (!method.equals("GET")) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            }
            if (path.length == 6 && path[0].equals("img")) {
                image(exchange, path[2], Integer.parseInt(path[3]), Integer.parseInt(path[4]));
            } else if (path.length == 2 && path[0].equals("api") && path[1].equals("categories")) {
                JsonObject result = new JsonObject();
                result.add("categories", categories);
                send(exchange, 200, result);
            } else if (path.length == 3 && path[1].equals("users") && path[2].equals("login") && method.equals("POST")) {
                login(exchange, body);
            } else if (path.length >= 3 && path[0].equals("api") && path[1].equals("users")) {
                Account account = accounts.get(path[2]);
                String token = body != null ? string(body, "token") : first(query, "token");
                if (account == null || !account.token.equals(token)) {
                    send(exchange, 401, error("unauthorized"));
                } else if (path.length == 3 && method.equals("PUT")) {
                    updateUser(exchange, path[2], account, body);
                } else if (path.length == 4 && path[3].equals("offers") && method.equals("GET")) {
                    listOffers(exchange, account, query);
                } else if (path.length == 5 && path[3].equals("offers")) {
                    JsonObject offer = find(path[4]);
                    if (offer == null) {
                        send(exchange, 404, error("no such offer"));
                    } else if (method.equals("GET")) {
                        send(exchange, 200, offer);
                    } else {
                        updateOffer(exchange, account, path[4], string(body, "action"));
                    }
                } else {
                    send(exchange, 404, error("not found"));
                }
            } else {
                send(exchange, 404, error("not found"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void login(HttpExchange exchange, JsonObject body) throws IOException {
        String deviceToken = string(body, "deviceToken");
        if (deviceToken == null) {
            send(exchange, 400, error("deviceToken missing"));
            return;
        }
        String id = deviceTokens.get(deviceToken);
        if (id == null) {
            id = String.valueOf(accounts.size() + 1);
            accounts.put(id, new Account());
            deviceTokens.put(deviceToken, id);
        }
        Account account = accounts.get(id);
        if (body.has("country")) {
            account.country = string(body, "country");
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        result.addProperty("token", account.token);
        send(exchange, 200, result);
    }

    private void updateUser(HttpExchange exchange, String id, Account account, JsonObject body) throws IOException {
        account.country = string(body, "country");
        account.categoryIds.clear();
        if (body.has("categoryIds")) {
            for (JsonElement categoryId : body.getAsJsonArray("categoryIds")) {
                account.categoryIds.add(categoryId.getAsInt());
            }
        }
        String newDeviceToken = string(body, "newDeviceToken");
        if (newDeviceToken != null) {
            deviceTokens.put(newDeviceToken, id);
        }
        send(exchange, 200, new JsonObject());
    }

    private void listOffers(HttpExchange exchange, Account account, Map<String, List<String>> query) throws IOException {
        JsonArray list = new JsonArray();
        String state = first(query, "state");
        String type = first(query, "type");
        String country = first(query, "country");
        if ("saved".equals(state) || "claimed".equals(state)) {
            for (String id : "saved".equals(state) ? account.saved : account.claimed) {
                list.add(find(id));
            }
        } else if ("propick".equals(type)) {
            for (JsonElement element : offers) {
                JsonObject offer = element.getAsJsonObject();
                if (offer.get("type").getAsString().equals("highlights") && !offer.has("parentId")
                        && offer.get("country").getAsString().equals(country)) {
                    list.add(offer);
                    for (JsonElement child : offers) {
                        if (offer.get("id").getAsString().equals(string(child.getAsJsonObject(), "parentId"))) {
                            list.add(child);
                        }
                    }
                    break;
                }
            }
        } else if ("upick".equals(type)) {
            List<String> categoryIds = query.getOrDefault("categoryIds", new ArrayList<String>());
            for (JsonElement element : offers) {
                JsonObject offer = element.getAsJsonObject();
                if (offer.get("type").getAsString().equals("upick")
                        && offer.get("country").getAsString().equals(country)
                        && categoryIds.contains(offer.get("categoryId").getAsString())) {
                    list.add(offer);
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("offers", list);
        send(exchange, 200, result);
    }

    private void updateOffer(HttpExchange exchange, Account account, String offerId, String action) throws IOException {
        if ("claim".equals(action)) {
            if (!account.claimed.add(offerId)) {
                send(exchange, 409, error("already claimed"));
                return;
            }
        } else if ("save".equals(action)) {
            account.saved.add(offerId);
        } else {
            account.saved.remove(offerId);
        }
        send(exchange, 200, new JsonObject());
    }

    /**
     * A PNG of the asked size in the offer's own colour (from the data, else from its id).
     */
    private void image(HttpExchange exchange, String id, int width, int height) throws IOException {
        JsonObject offer = find(id);
        int rgb = offer != null && offer.has("color")
                ? Integer.parseInt(offer.get("color").getAsString().substring(1), 16)
                : id.hashCode() & 0xFFFFFF;
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private JsonObject find(String id) {
        for (JsonElement element : offers) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static JsonObject error(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("error", message);
        return result;
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
