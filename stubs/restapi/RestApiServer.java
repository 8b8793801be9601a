/*
 * Stand-in for the app's REST API server (the endpoints of api/ApiClient), which is not available
 * here: a loopback HTTP server that answers from real data. Events come from the data file
 * restapi/events.json on the class path; users and friendships are read from the Realtime
 * Database stand-in's file <dir>/database.json, and bearer tokens are checked against the Auth
 * stand-in's file <dir>/auth.json, where <dir> is the system property "standin.data.dir"
 * (default "target/standin-data"). Both files are read fresh on each request.
 */
package restapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class RestApiServer {
    private static final int PAGE_SIZE = 10;
    /** Format of the date the app sends in a discover search. */
    private static final DateTimeFormatter REQUEST_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private final Gson gson = new Gson();
    private final JsonArray events;
    private final HttpServer server;

    private RestApiServer() throws IOException {
        try (InputStream in = RestApiServer.class.getClassLoader().getResourceAsStream("restapi/events.json")) {
            if (in == null) throw new IOException("class path resource restapi/events.json not found");
            events = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonArray.class);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static RestApiServer start() {
        try {
            return new RestApiServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                sendError(exchange, 401, "Unauthorized");
                return;
            }
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;

            if (method.equals("POST") && path.length == 2 && path[0].equals("events") && path[1].equals("search")) {
                JsonObject body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                List<JsonObject> found = searchEvents(body);
                if (found == null) {
                    sendError(exchange, 400, "Bad Request");
                } else {
                    send(exchange, 200, pageOf(found, page));
                }
            } else if (method.equals("GET") && path.length == 2 && path[0].equals("events")) {
                JsonObject event = findEvent(path[1]);
                if (event == null) {
                    sendError(exchange, 404, "Not Found");
                } else {
                    JsonObject reply = new JsonObject();
                    reply.add("data", event);
                    send(exchange, 200, reply);
                }
            } else if (method.equals("GET") && path.length == 1 && path[0].equals("users")) {
                send(exchange, 200, pageOf(searchUsers(query.get("query")), page));
            } else if (method.equals("GET") && path.length == 4 && path[0].equals("users")
                    && path[2].equals("friends") && path[3].equals("suggestions")) {
                String excluded = query.get("excludeProfileIds");
                Set<String> excludedIds = new HashSet<>(excluded == null ? new ArrayList<>() : Arrays.asList(excluded.split(",")));
                send(exchange, 200, pageOf(suggestFriends(path[1], excludedIds), page));
            } else {
                sendError(exchange, 404, "Not Found");
            }
        } catch (RuntimeException e) {
            sendError(exchange, 400, "Bad Request: " + e.getMessage());
        } catch (IOException e) {
            sendError(exchange, 500, "Internal Server Error: " + e.getMessage());
        }
    }

    private boolean authorized(String header) throws IOException {
        if (header == null || !header.startsWith("Bearer ")) return false;
        String token = header.substring("Bearer ".length());
        JsonObject users = child(readDataFile("auth.json"), "users");
        for (Map.Entry<String, JsonElement> user : users.entrySet()) {
            JsonElement tokens = user.getValue().getAsJsonObject().get("tokens");
            if (tokens != null && tokens.isJsonArray() && tokens.getAsJsonArray().contains(new JsonPrimitive(token))) return true;
        }
        return false;
    }

    /**
     * "myEvents": the events whose ids are in data. "discover": events starting at or after
     * meta.date, with meta.query in the name or address, nearest to meta.latLng first (else
     * soonest first). Null when the date cannot be read.
     */
    private List<JsonObject> searchEvents(JsonObject body) {
        JsonObject meta = child(body, "meta");
        List<JsonObject> found = new ArrayList<>();
        if ("myEvents".equals(string(meta, "search"))) {
            Set<String> ids = new HashSet<>();
            if (body.has("data")) {
                for (JsonElement item : body.getAsJsonArray("data")) ids.add(item.getAsJsonObject().get("id").getAsString());
            }
            for (JsonElement event : events) {
                if (ids.contains(event.getAsJsonObject().get("id").getAsString())) found.add(event.getAsJsonObject());
            }
            found.sort(Comparator.comparing(RestApiServer::startOf));
            return found;
        }

        OffsetDateTime from = null;
        String date = string(meta, "date");
        if (date != null) {
            try {
                from = OffsetDateTime.parse(date, REQUEST_DATE);
            } catch (DateTimeParseException e) {
                return null;
            }
        }
        String text = string(meta, "query");
        text = text == null || text.trim().isEmpty() ? null : text.trim().toLowerCase(Locale.ROOT);
        for (JsonElement element : events) {
            JsonObject event = element.getAsJsonObject();
            JsonObject attributes = event.getAsJsonObject("attributes");
            if (from != null && startOf(event).isBefore(from)) continue;
            if (text != null && !string(attributes, "name").toLowerCase(Locale.ROOT).contains(text)
                    && !string(attributes, "fullAddress").toLowerCase(Locale.ROOT).contains(text)) continue;
            found.add(event);
        }
        String latLng = string(meta, "latLng");
        if (latLng != null) {
            String[] parts = latLng.split(",");
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            found.sort(Comparator.comparingDouble(event -> distanceKm(lat, lng, event.getAsJsonObject("attributes"))));
        } else {
            found.sort(Comparator.comparing(RestApiServer::startOf));
        }
        return found;
    }

    private JsonObject findEvent(String id) {
        for (JsonElement event : events) {
            if (event.getAsJsonObject().get("id").getAsString().equals(id)) return event.getAsJsonObject();
        }
        return null;
    }

    /**
     * All users, or those whose first name, last name, "first last" or display id contains the
     * query (ignoring case), ordered by name.
     */
    private List<JsonObject> searchUsers(String query) throws IOException {
        JsonObject users = child(child(readDataFile("database.json"), "usersRoot"), "users");
        String text = query == null || query.trim().isEmpty() ? null : query.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : users.entrySet()) {
            JsonObject user = entry.getValue().getAsJsonObject();
            String first = nonNull(string(user, "fname"));
            String last = nonNull(string(user, "lname"));
            String displayId = nonNull(string(user, "displayID"));
            if (text == null || first.toLowerCase(Locale.ROOT).contains(text) || last.toLowerCase(Locale.ROOT).contains(text)
                    || (first + " " + last).toLowerCase(Locale.ROOT).contains(text)
                    || displayId.toLowerCase(Locale.ROOT).contains(text)) {
                found.add(userItem(entry.getKey(), user));
            }
        }
        found.sort(Comparator.comparing(RestApiServer::fullName));
        return found;
    }

    /**
     * Friends of the user's friends who are not the user, not already friends and not excluded,
     * most common friends first.
     */
    private List<JsonObject> suggestFriends(String userId, Set<String> excludedIds) throws IOException {
        JsonObject usersRoot = child(readDataFile("database.json"), "usersRoot");
        JsonObject users = child(usersRoot, "users");
        JsonObject friends = child(usersRoot, "friends");
        Set<String> myFriends = child(friends, userId).keySet();
        Map<String, Integer> commonFriends = new HashMap<>();
        for (String friendId : myFriends) {
            for (String candidate : child(friends, friendId).keySet()) {
                if (candidate.equals(userId) || myFriends.contains(candidate) || excludedIds.contains(candidate)) continue;
                commonFriends.merge(candidate, 1, Integer::sum);
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : commonFriends.entrySet()) {
            JsonObject user = child(users, entry.getKey());
            if (user.entrySet().isEmpty()) continue;
            JsonObject item = userItem(entry.getKey(), user);
            item.getAsJsonObject("attributes").addProperty("commonFriends", entry.getValue());
            found.add(item);
        }
        found.sort(Comparator.comparing((JsonObject item) -> -item.getAsJsonObject("attributes").get("commonFriends").getAsInt())
                .thenComparing(RestApiServer::fullName));
        return found;
    }

    private static JsonObject userItem(String id, JsonObject user) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("firstName", string(user, "fname"));
        attributes.addProperty("lastName", string(user, "lname"));
        attributes.addProperty("displayName", string(user, "displayID"));
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("type", "users");
        item.add("attributes", attributes);
        return item;
    }

    /**
     * {"data": [items of the page], "meta": {"pagination": {...}}}; pages are numbered from 1.
     */
    private static JsonObject pageOf(List<JsonObject> items, int page) {
        int totalPages = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(items.size(), page * PAGE_SIZE); i++) {
            data.add(items.get(i));
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("currentPage", page);
        pagination.addProperty("totalPages", totalPages);
        pagination.addProperty("perPage", PAGE_SIZE);
        pagination.addProperty("total", items.size());
        if (page < totalPages) pagination.addProperty("nextPage", page + 1);
        JsonObject meta = new JsonObject();
        meta.add("pagination", pagination);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        reply.add("meta", meta);
        return reply;
    }

    private JsonObject readDataFile(String name) throws IOException {
        Path file = Paths.get(System.getProperty("standin.data.dir", "target/standin-data"), name);
        if (!Files.exists(file)) return new JsonObject();
        JsonElement root = gson.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), JsonElement.class);
        return root != null && root.isJsonObject() ? root.getAsJsonObject() : new JsonObject();
    }

    /** The named child object, or an empty object when it is missing or not an object. */
    private static JsonObject child(JsonObject parent, String name) {
        JsonElement child = parent.get(name);
        return child != null && child.isJsonObject() ? child.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    private static String fullName(JsonObject userItem) {
        JsonObject attributes = userItem.getAsJsonObject("attributes");
        return (nonNull(string(attributes, "firstName")) + " " + nonNull(string(attributes, "lastName"))).toLowerCase(Locale.ROOT);
    }

    private static OffsetDateTime startOf(JsonObject event) {
        return OffsetDateTime.parse(string(event.getAsJsonObject("attributes"), "eventStartAt"));
    }

    /** Great-circle distance; events without a position sort last. */
    private static double distanceKm(double lat, double lng, JsonObject attributes) {
        if (!attributes.has("latitude") || !attributes.has("longitude")) return Double.MAX_VALUE;
        double lat2 = Math.toRadians(attributes.get("latitude").getAsDouble());
        double lat1 = Math.toRadians(lat);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(attributes.get("longitude").getAsDouble() - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private void sendError(HttpExchange exchange, int status, String title) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("status", String.valueOf(status));
        error.addProperty("title", title);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject reply = new JsonObject();
        reply.add("errors", errors);
        send(exchange, status, reply);
    }

    private void send(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
