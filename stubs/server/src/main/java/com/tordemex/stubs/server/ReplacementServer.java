/*
 * A replacement for the SDK's REST server, written for tests and example runs. It serves the
 * endpoints that the SDK's clients call (001/004 client.ApiClient, 005 client.KonotorApi, 008
 * client.ServerApi) from memory: apps, users, one feedback conversation per user, messages, uploaded
 * files, push ids, activity pings, client versions and marketing statuses. Every answer is derived
 * from what was sent to it. Plain JDK HTTP server, bound to 127.0.0.1 only.
 */
package com.tordemex.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK endpoints live under {@code /app/services/app/{appId}/} or {@code /app/{appId}/}, and each
 * needs the query token {@code t} equal to the app's key (else 401). Two more paths are no part of
 * the SDK's protocol and need no token: {@code GET /files/{name}} serves uploaded files, and
 * {@code POST /agent/{appId}/{userId}} with a UTF-8 text body stores a support agent's text reply in
 * that user's conversation (201 + the message JSON), for use by hand.
 */
public final class ReplacementServer {

    private static final Gson GSON =
            new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /** Method and path pattern of every SDK endpoint, after {@code {appId}/}. */
    private static final String[][] ROUTES = {
        {"POST", "user"}, {"PUT", "user/*"},
        {"POST", "user/*/feedback/message"}, {"POST", "user/identifier/*/feedback/message"},
        {"GET", "user/*/conversation"}, {"GET", "user/*/conversation/*"},
        {"PUT", "user/*/feedback/message/*/status"}, {"PUT", "user/*/message/marketing/*/status"},
        {"PUT", "user/*/notification"}, {"PUT", "user/*/activity"}, {"PUT", "user/*/client"}};

    private static final class App {
        String key;
        final Map<String, UserRecord> users = new LinkedHashMap<>();
    }

    private static final class UserRecord {
        JsonObject user;
        String conversationAlias;
        long conversationId, conversationCreated, conversationUpdated;
        final List<JsonObject> messages = new ArrayList<>();
        final List<String> pushIds = new ArrayList<>();
        int activityCount;
        long lastActivityMillis;
        String clientVersion, clientType;
        final Map<Long, int[]> marketing = new HashMap<>(); // seen, delivered, clicked, reports
    }

    /** An HTTP answer: status, Content-Type and body (both null for none). */
    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private final Map<String, App> apps = new HashMap<>();
    private final Map<String, Reply> files = new HashMap<>();
    private long lastMessageId, lastConversationId, lastFileId, lastMillis;
    private HttpServer http;
    private ExecutorService executor;
    private volatile boolean logRequests;

    private static ReplacementServer shared;

    private ReplacementServer() { }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer s = new ReplacementServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    /**
     * The server that the SDK in this class loader talks to: started on a free port at the first call, with the
     * SDK's URL setting (system properties konotor.scheme, konotor.host, konotor.port) pointed at it. Call it before
     * the SDK's URL class is first used, as that class reads the setting once.
     */
    public static synchronized ReplacementServer shared() throws IOException {
        if (shared == null) {
            shared = start(0);
            System.setProperty("konotor.scheme", "http");
            System.setProperty("konotor.host", "127.0.0.1");
            System.setProperty("konotor.port", String.valueOf(shared.getPort()));
        }
        return shared;
    }

    /** By hand: {@code ReplacementServer PORT [APP_ID APP_KEY]...}; logs each request; runs until killed. */
    public static void main(String[] args) throws IOException {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.logRequests = true;
        for (int i = 1; i + 1 < args.length; i += 2) {
            s.addApp(args[i], args[i + 1]);
            System.out.println("app " + args[i] + " key " + args[i + 1]);
        }
        System.out.println(s.getBaseUrl());
    }

    public int getPort() { return http.getAddress().getPort(); }

    /** For example {@code http://127.0.0.1:40123}, without a trailing slash. */
    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    /** The base 004's client appends {@code appId + "/user..."} to (getBaseUrl() + "/app/services/app/"). */
    public String getServicesUrl() { return getBaseUrl() + "/app/services/app/"; }

    /** The base 001/005/008's clients append {@code appId + "/user..."} to (getBaseUrl() + "/app/"). */
    public String getAppUrl() { return getBaseUrl() + "/app/"; }

    public void stop() { http.stop(0); executor.shutdownNow(); }

    /** Registers an app, or changes the key of a registered one. */
    public synchronized void addApp(String appId, String appKey) {
        apps.computeIfAbsent(appId, k -> new App()).key = appKey;
    }

    // ------------------------------------------------------------------ inspection, for tests

    // Each getter answers for an unknown app or user as for a user who sent nothing.

    /** The stored user ({@code identifier, name, email, meta, alias}), or null. */
    public synchronized Map<String, Object> getUser(String appId, String alias) {
        UserRecord r = record(appId, alias);
        return r == null ? null : toMap(r.user);
    }

    /** The messages of the user's conversation, oldest first (numbers as Long or Double). */
    public synchronized List<Map<String, Object>> getMessages(String appId, String userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonObject m : user(appId, userId).messages) out.add(toMap(m));
        return out;
    }

    /** Push registration ids, in the order last registered. */
    public synchronized List<String> getPushIds(String appId, String userId) {
        return new ArrayList<>(user(appId, userId).pushIds);
    }

    public synchronized int getActivityCount(String appId, String userId) {
        return user(appId, userId).activityCount;
    }

    /** Server time of the last activity ping, 0 if none. */
    public synchronized long getLastActivityMillis(String appId, String userId) {
        return user(appId, userId).lastActivityMillis;
    }

    public synchronized String getClientVersion(String appId, String userId) {
        return user(appId, userId).clientVersion;
    }

    /** {@code {seen, delivered, clicked}} as Integer 0 or 1 and the number of {@code reports}, or null if never reported. */
    public synchronized Map<String, Object> getMarketingStatus(String appId, String userId, long marketingId) {
        int[] s = user(appId, userId).marketing.get(marketingId);
        if (s == null) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("seen", s[0]);
        out.put("delivered", s[1]);
        out.put("clicked", s[2]);
        out.put("reports", s[3]);
        return out;
    }

    /** The bytes behind a URL this server handed out ({@code .../files/NAME}), or null. */
    public synchronized byte[] getFile(String url) {
        int at = url == null ? -1 : url.lastIndexOf("/files/");
        Reply f = at < 0 ? null : files.get(url.substring(at + "/files/".length()));
        return f == null ? null : f.body.clone();
    }

    /**
     * Stores a support agent's text reply (messageType 1, messageUserAlias "support", a new alias) in
     * the user's conversation and returns it. IllegalArgumentException for an unknown app or user.
     */
    public synchronized Map<String, Object> postAgentReply(String appId, String userId, String text) {
        UserRecord r = record(appId, userId);
        if (r == null) throw new IllegalArgumentException("unknown app or user: " + appId + "/" + userId);
        JsonObject m = new JsonObject();
        m.addProperty("alias", UUID.randomUUID().toString());
        m.addProperty("text", text);
        m.addProperty("messageType", 1);
        m.addProperty("messageUserAlias", "support");
        store(appId, r, m);
        return toMap(m);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            reply = dispatch(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders().getFirst("Content-Type"), body);
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException
                | UnsupportedOperationException e) { // malformed JSON, numbers, multipart: the request's fault
            reply = text(400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = text(500, "server error: " + e);
        }
        if (logRequests) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code);
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean noBody = reply.body == null || reply.code == 304;
        ex.sendResponseHeaders(reply.code, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private synchronized Reply dispatch(String method, String path, Map<String, String> q, String contentType,
                                        byte[] body) {
        String[] s = path.replaceAll("^/+|/+$", "").split("/+");
        if (match(s, "files/*")) {
            Reply f = files.get(s[1]);
            return !method.equals("GET") ? text(405, "method not allowed") : f == null ? text(404, "no such file") : f;
        }
        if (match(s, "agent/*/*")) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return !method.equals("POST") ? text(405, "method not allowed")
                    : record(s[1], s[2]) == null ? text(404, "unknown app or user")
                    : text.isEmpty() ? text(400, "empty text")
                    : json(201, GSON.toJsonTree(postAgentReply(s[1], s[2], text)));
        }
        int at = match(s, "app/services/app/*/**") ? 3 : match(s, "app/*/**") ? 1 : -1;
        if (at < 0) return text(404, "not found");
        String appId = s[at];
        String[] p = Arrays.copyOfRange(s, at + 1, s.length);
        App app = apps.get(appId);
        if (app == null) return text(401, "unknown app");
        if (!app.key.equals(q.get("t"))) return text(401, "bad token");
        for (String[] route : ROUTES) {
            if (!match(p, route[1])) continue;
            if (!method.equals(route[0])) return text(405, "method not allowed");
            if (route[1].equals("user")) return createUser(appId, app, body);
            UserRecord r = route[1].startsWith("user/identifier/") ? byIdentifier(app, p[2]) : app.users.get(p[1]);
            if (r == null) return text(404, "unknown user");
            switch (route[1]) {
                case "user/*":
                    return updateUser(r, body);
                case "user/*/feedback/message":
                case "user/identifier/*/feedback/message":
                    return postMessage(appId, r, contentType, body);
                case "user/*/conversation": {
                    JsonObject all = new JsonObject();
                    all.add("conversations", new JsonArray());
                    all.getAsJsonArray("conversations").add(conversation(appId, r, messageAfter(q)));
                    return json(200, all);
                }
                case "user/*/conversation/*":
                    return p[3].equals(r.conversationAlias) ? json(200, conversation(appId, r, messageAfter(q)))
                            : text(404, "unknown conversation");
                case "user/*/feedback/message/*/status":
                    for (JsonObject m : r.messages) {
                        if (m.get("messageId").getAsString().equals(p[4])) {
                            m.addProperty("read", "1".equals(q.get("read")) || "true".equals(q.get("read")));
                            return empty(200);
                        }
                    }
                    return text(404, "unknown message");
                case "user/*/message/marketing/*/status": {
                    int[] flags = r.marketing.computeIfAbsent(Long.parseLong(p[4]), k -> new int[4]);
                    String[] names = {"seen", "delivered", "clicked"};
                    for (int i = 0; i < 3; i++) {
                        flags[i] |= "1".equals(q.get(names[i])) ? 1 : 0; // a later report only turns flags on
                    }
                    flags[3]++;
                    return empty(200);
                }
                case "user/*/notification": {
                    String id = q.get("notification_id");
                    if (id == null || id.isEmpty()) return text(400, "no notification_id");
                    r.pushIds.remove(id);
                    r.pushIds.add(id);
                    return empty(200);
                }
                case "user/*/activity":
                    r.activityCount++;
                    r.lastActivityMillis = System.currentTimeMillis();
                    return empty(200);
                case "user/*/client":
                    r.clientVersion = q.get("clientVersion");
                    r.clientType = q.get("clientType");
                    return empty(200);
                default:
                    throw new IllegalStateException("route without a handler: " + route[1]);
            }
        }
        return text(404, "not found");
    }

    /** 201 + the stored user; the client's alias is kept (one is made if absent); 304 if it exists. */
    private Reply createUser(String appId, App app, byte[] body) {
        JsonObject sent = userOf(body);
        String alias = str(sent, "alias") == null || str(sent, "alias").isEmpty() ? UUID.randomUUID().toString()
                : str(sent, "alias");
        if (app.users.containsKey(alias)) return empty(304);
        UserRecord r = new UserRecord();
        r.user = new JsonObject();
        r.user.add("meta", new JsonObject());
        r.user.addProperty("alias", alias);
        update(r.user, sent);
        r.conversationAlias = appId + "_" + alias + "_feedback";
        r.conversationId = ++lastConversationId;
        r.conversationCreated = r.conversationUpdated = tick();
        app.users.put(alias, r);
        return json(201, r.user);
    }

    private Reply updateUser(UserRecord r, byte[] body) {
        update(r.user, userOf(body));
        return json(200, r.user);
    }

    /** Copies identifier, name and email if sent, and merges meta. */
    private static void update(JsonObject user, JsonObject sent) {
        for (String f : new String[] {"identifier", "name", "email"}) {
            if (str(sent, f) != null) {
                user.addProperty(f, str(sent, f));
            }
        }
        if (sent.has("meta") && sent.get("meta").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : sent.getAsJsonObject("meta").entrySet()) {
                user.getAsJsonObject("meta").add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    /** Stores the multipart upload's message and files; 201 + the stored message. */
    private Reply postMessage(String appId, UserRecord r, String contentType, byte[] body) {
        String boundary = Multipart.param(contentType, "boundary");
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/") || boundary == null) {
            return text(400, "multipart/form-data with a boundary expected");
        }
        Map<String, Multipart.Part> parts = Multipart.parse(body, boundary);
        if (!parts.containsKey("message")) return text(400, "no message part");
        JsonObject m = JsonParser.parseString(parts.get("message").text().trim()).getAsJsonObject();
        if (str(m, "alias") == null) {
            m.addProperty("alias", UUID.randomUUID().toString());
        }
        Multipart.Part file = parts.get("file");
        m.addProperty("bytes", file == null ? 0 : file.data.length);
        if (file != null) {
            m.addProperty("binaryUrl", saveFile(file, "audio/mp4"));
        }
        String[][] pictures = {{"picFile", "picUrl", "picBytes", "picMimeFormat"},
                {"picThumbFile", "picThumbUrl", "picThumbBytes", "picThumbMimeFormat"}};
        for (String[] pic : pictures) {
            Multipart.Part part = parts.get(pic[0]);
            if (part != null) {
                m.addProperty(pic[1], saveFile(part, str(m, pic[3]) != null ? str(m, pic[3]) : "image/jpeg"));
                m.addProperty(pic[2], part.data.length);
            }
        }
        m.addProperty("messageUserAlias", str(r.user, "alias"));
        store(appId, r, m);
        return json(201, m);
    }

    // ------------------------------------------------------------------ store helpers

    /** Gives the message its server id, time and conversation, and appends it. */
    private void store(String appId, UserRecord r, JsonObject m) {
        long now = tick();
        m.addProperty("messageId", ++lastMessageId);
        m.addProperty("createdMillis", now);
        m.addProperty("createdMillisStr", String.valueOf(now));
        m.addProperty("hostConversationAlias", r.conversationAlias);
        m.addProperty("hostConversationId", r.conversationId);
        putAppId(m, appId);
        r.messages.add(m);
        r.conversationUpdated = now;
    }

    /** The conversation with the messages created after {@code after} (all for -1). */
    private JsonObject conversation(String appId, UserRecord r, long after) {
        JsonObject c = new JsonObject();
        putAppId(c, appId);
        c.addProperty("appAlias", appId);
        c.addProperty("conversationId", r.conversationId);
        c.addProperty("alias", r.conversationAlias);
        c.addProperty("conversationHostUserAlias", str(r.user, "alias"));
        c.addProperty("conversationHostUserName", str(r.user, "name"));
        c.addProperty("createdMillis", r.conversationCreated);
        c.addProperty("updatedMillis", r.conversationUpdated);
        JsonArray list = new JsonArray();
        for (JsonObject m : r.messages) {
            if (after == -1 || m.get("createdMillis").getAsLong() > after) {
                list.add(m.deepCopy());
            }
        }
        c.add("messages", list);
        return c;
    }

    /** Keeps an uploaded part under a new name and returns the URL that serves it. */
    private String saveFile(Multipart.Part part, String defaultType) {
        String name = "f" + (++lastFileId) + "-" + part.name;
        files.put(name, new Reply(200, part.contentType != null ? part.contentType : defaultType, part.data));
        return getBaseUrl() + "/files/" + name;
    }

    /** Server clock, strictly increasing from one call to the next. */
    private long tick() {
        lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
        return lastMillis;
    }

    private UserRecord record(String appId, String userId) {
        App app = apps.get(appId);
        return app == null ? null : app.users.get(userId);
    }

    /** The user's record, or an empty one. */
    private UserRecord user(String appId, String userId) {
        UserRecord r = record(appId, userId);
        return r != null ? r : new UserRecord();
    }

    private static UserRecord byIdentifier(App app, String identifier) {
        for (UserRecord r : app.users.values()) {
            if (identifier.equals(str(r.user, "identifier"))) return r;
        }
        return null;
    }

    /** The models hold appId as a long: it is written as a number, and left out if it is not one. */
    private static void putAppId(JsonObject o, String appId) {
        try {
            o.addProperty("appId", Long.parseLong(appId));
        } catch (NumberFormatException e) {
            o.remove("appId");
        }
    }

    private static JsonObject userOf(byte[] body) {
        JsonObject root = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!root.has("user") || !root.get("user").isJsonObject()) {
            throw new IllegalArgumentException("no \"user\" object");
        }
        return root.getAsJsonObject("user");
    }

    private static long messageAfter(Map<String, String> q) {
        String v = q.get("messageAfter");
        return v == null || v.isEmpty() ? -1 : Long.parseLong(v);
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // Matches path segments against a pattern such as "user/*/client": a "*" segment is any one
    // segment, and a final "**" stands for one or more.
    private static boolean match(String[] segments, String pattern) {
        String[] p = pattern.split("/");
        boolean rest = p[p.length - 1].equals("**");
        if (rest ? segments.length < p.length : segments.length != p.length) return false;
        for (int i = 0; i < p.length - (rest ? 1 : 0); i++) {
            if (!p[i].equals("*") && !p[i].equals(segments[i])) return false;
        }
        return true;
    }

    /** Query parameters as sent: the clients put the token and ids in unencoded, so nothing is decoded. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return q;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(JsonObject o) {
        return GSON.fromJson(o, LinkedHashMap.class); // numbers become Long or Double
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Reply json(int code, JsonElement body) {
        return new Reply(code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int code, String body) {
        return new Reply(code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply empty(int code) {
        return new Reply(code, null, null);
    }
}
