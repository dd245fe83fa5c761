/*
 * Stand-in for the app's connection gateway server and its call recorder (the real servers cannot
 * be had): REST and SSE over plain HTTP on this machine, state kept in memory and computed from the
 * requests. Users come from <data>/users.json; guard tours, zones, indoor levels and locations,
 * EMC projects and the like from <data>/seed.json; update packages from <data>/updates/<app>/<branch>/
 * <version>.apk; recorded calls from <data>/recorder/calls.json and <data>/recorder/audio/<server>/<call>.*.
 * Point the app at it with the gateway address setting (srv_uri = http://127.0.0.1:<port>) and the
 * recorder setting (recorder_server = http://127.0.0.1:<port>/).
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.gateway.GatewayServer -Dexec.args="4000 stubs/servers/stubs/gateway/data"
 */
package stubs.gateway;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayServer {

    /** The date form the app's Gson reads and writes (RetrofitServiceFactory.RFC_3339_DATE_FORMAT). */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    final Gson gson = new Gson();
    final File dataDir;
    final JsonArray users;
    final JsonObject seed;

    /** token -> signed-in user */
    final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    /** user key ("id:server_id") -> SSE event types asked for with PUT /actions/events/filters */
    public final Map<String, Set<String>> filters = new ConcurrentHashMap<>();
    /** users that called /actions/connection/connect */
    public final Set<String> connected = ConcurrentHashMap.newKeySet();
    final List<Stream> streams = new CopyOnWriteArrayList<>();

    public final AtomicInteger signIns = new AtomicInteger();
    public final AtomicInteger failedSignIns = new AtomicInteger();
    public final AtomicInteger pings = new AtomicInteger();
    public final AtomicInteger pongs = new AtomicInteger();
    public final AtomicInteger filterPuts = new AtomicInteger();
    /** this many filter PUTs are still answered 503 */
    public final AtomicInteger failingFilterPuts = new AtomicInteger();

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();
    private final List<Route> routes = new ArrayList<>();
    private boolean lastHasDispatcher;

    public GatewayServer(int port, File dataDir, int pingSeconds) throws IOException {
        this.dataDir = dataDir;
        this.users = JsonParser.parseString(read(new File(dataDir, "users.json"))).getAsJsonArray();
        File seedFile = new File(dataDir, "seed.json");
        this.seed = seedFile.exists() ? JsonParser.parseString(read(seedFile)).getAsJsonObject() : new JsonObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        routes();
        new GatewayApi(this).routes();
        new RecorderRoutes(this).routes();
        if (pingSeconds > 0) pinger.scheduleAtFixedRate(this::sendPing, pingSeconds, pingSeconds, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4000;
        File data = new File(args.length > 1 ? args[1] : "stubs/servers/stubs/gateway/data");
        GatewayServer server = new GatewayServer(port, data, 30).start();
        System.out.println("gateway stand-in on http://127.0.0.1:" + server.port() + " with " + data);
    }

    public GatewayServer start() {
        http.start();
        return this;
    }

    public void stop() {
        pinger.shutdownNow();
        for (Stream s : streams) s.close();
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Every token issued so far stops being valid (the next request with one gets 401). */
    public void expireTokens() {
        tokens.clear();
    }

    /** Sends "ping" to every open event stream, as the timer does. */
    public void sendPing() {
        emit("ping", new JsonObject(), u -> true);
    }

    // ---- routing ----

    interface Handler {
        Reply handle(Call call) throws IOException;
    }

    static final class Route {
        final String method;
        final Pattern path;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** Adds a route; path is a regular expression whose groups the handler reads with call.group(i). */
    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, true, handler));
    }

    void openRoute(String method, String path, Handler handler) {
        routes.add(new Route(method, path, false, handler));
    }

    /** One request: its parts, the signed-in user and the matched path groups. */
    final class Call {
        final HttpExchange exchange;
        final Map<String, List<String>> query;
        final byte[] body;
        JsonObject user;
        Matcher matcher;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                this.body = readAll(in);
            }
        }

        String group(int i) {
            return matcher.group(i);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        JsonObject json() {
            JsonElement e = body.length == 0 ? JsonNull.INSTANCE : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        int userId() {
            return user.get("id").getAsInt();
        }

        int serverId() {
            return user.get("server_id").getAsInt();
        }
    }

    /** An answer: status, content type, body and extra headers. */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    Reply json(int code, JsonElement body) {
        return new Reply(code, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    Reply ok(JsonElement body) {
        return json(200, body);
    }

    /** {"success": success, "message": message}, the app's BaseResponse. */
    Reply status(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        return ok(o);
    }

    Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        return json(code, o);
    }

    Reply empty(int code) {
        return new Reply(code, null, new byte[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Reply reply = null;
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.path.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!r.method.equals(method)) continue;
                Call call = new Call(exchange);
                call.matcher = m;
                call.user = user(call.header("Authorization"));
                if (r.auth && call.user == null) {
                    reply = error(401, "not signed in");
                } else {
                    reply = r.handler.handle(call);
                }
                break;
            }
            if (reply == null) reply = error(pathKnown ? 405 : 404, "no such endpoint: " + method + " " + path);
            if (reply.code < 0) return; // an event stream: stays open
            reply.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
            exchange.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] b = ("{\"success\":false,\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, b.length);
            exchange.getResponseBody().write(b);
            exchange.close();
        }
    }

    /** The user of "Bearer <token>", or null. */
    JsonObject user(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        return tokens.get(authorization.substring(7));
    }

    static String key(JsonObject user) {
        return user.get("id").getAsInt() + ":" + user.get("server_id").getAsInt();
    }

    JsonObject findUser(int id, int serverId) {
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("id").getAsInt() == id && u.get("server_id").getAsInt() == serverId) return u;
        }
        return null;
    }

    static boolean hasRole(JsonObject user, String role) {
        return user.has("roles") && user.getAsJsonArray("roles").contains(new com.google.gson.JsonPrimitive(role));
    }

    // ---- sign-in, connection, events ----

    private void routes() {
        openRoute("POST", "/api/sessions", call -> {
            JsonObject b = call.json();
            JsonObject u = b.has("id") && b.has("server_id") ? findUser(b.get("id").getAsInt(), b.get("server_id").getAsInt()) : null;
            if (u == null || !b.has("password") || !u.get("password").getAsString().equals(b.get("password").getAsString())) {
                failedSignIns.incrementAndGet();
                return error(401, "wrong user or password");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, u);
            signIns.incrementAndGet();
            JsonObject o = new JsonObject();
            o.addProperty("token", token);
            o.addProperty("success", true);
            o.addProperty("message", "");
            return ok(o);
        });
        route("GET", "/actions/connection/connect", call -> {
            connected.add(key(call.user));
            dispatcherChanged();
            return empty(200);
        });
        route("GET", "/actions/connection/disconnect", call -> {
            connected.remove(key(call.user));
            dispatcherChanged();
            return empty(200);
        });
        route("GET", "/actions/connection/connected_users", call -> {
            JsonArray list = new JsonArray();
            for (JsonObject u : connectedUsers()) {
                JsonObject o = new JsonObject();
                o.add("id", u.get("id"));
                o.add("server_id", u.get("server_id"));
                o.addProperty("service_name", "flex");
                o.add("roles", u.has("roles") ? u.get("roles") : new JsonArray());
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("users", list);
            return ok(o);
        });
        route("GET", "/actions/connection/ping", call -> {
            pings.incrementAndGet();
            return empty(200);
        });
        route("GET", "/actions/events/sse/pong", call -> {
            pongs.incrementAndGet();
            return empty(200);
        });
        route("PUT", "/actions/events/filters", call -> {
            filterPuts.incrementAndGet();
            if (failingFilterPuts.getAndUpdate(n -> Math.max(0, n - 1)) > 0) return error(503, "busy, try again");
            Set<String> types = new HashSet<>();
            JsonObject b = call.json();
            if (b.has("event_types")) for (JsonElement e : b.getAsJsonArray("event_types")) types.add(e.getAsString());
            filters.put(key(call.user), types);
            return empty(200);
        });
        route("GET", "/actions/events/subscribe/sse", call -> {
            Stream s = new Stream(call.exchange, call.user);
            call.exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            call.exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            call.exchange.sendResponseHeaders(200, 0);
            call.exchange.getResponseBody().flush();
            streams.add(s);
            dispatcherChanged();
            return new Reply(-1, null, new byte[0]);
        });
    }

    /** Users with an open event stream or a connect call. */
    List<JsonObject> connectedUsers() {
        Set<String> keys = new HashSet<>(connected);
        for (Stream s : streams) keys.add(key(s.user));
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : users) if (keys.contains(key(e.getAsJsonObject()))) list.add(e.getAsJsonObject());
        return list;
    }

    /** has_dispatcher goes out whenever a dispatcher comes or the last one goes. */
    synchronized void dispatcherChanged() {
        boolean has = false;
        for (JsonObject u : connectedUsers()) has |= hasRole(u, "dispatcher");
        if (has == lastHasDispatcher) return;
        lastHasDispatcher = has;
        JsonObject o = new JsonObject();
        o.addProperty("status", has);
        emit("has_dispatcher", o, u -> true);
    }

    /**
     * Sends the event to the open streams of the users to takes, when the user asked for that
     * event type; ping goes to every stream.
     */
    void emit(String type, JsonElement data, Predicate<JsonObject> to) {
        String frame = "event: " + type + "\ndata: " + gson.toJson(data) + "\n\n";
        for (Stream s : streams) {
            if (!to.test(s.user)) continue;
            Set<String> wanted = filters.get(key(s.user));
            if (type.equals("ping") || (wanted != null && wanted.contains(type))) s.send(frame);
        }
    }

    /** One open SSE response. */
    final class Stream {
        final HttpExchange exchange;
        final JsonObject user;

        Stream(HttpExchange exchange, JsonObject user) {
            this.exchange = exchange;
            this.user = user;
        }

        synchronized void send(String frame) {
            try {
                OutputStream out = exchange.getResponseBody();
                out.write(frame.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (streams.remove(this)) dispatcherChanged();
            exchange.close();
        }
    }

    // ---- helpers ----

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
                map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    static String now() {
        return format(new Date());
    }

    static String format(Date d) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** Reads the date forms the app sends (its Gson form, ISO 8601 with offset or Z, or a day); null if none fits. */
    static Date parseDate(String s) {
        if (s == null) return null;
        for (String p : new String[]{DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd"}) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = f.parse(s, pos);
                if (d != null && pos.getIndex() == s.length()) return d;
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    /** A date as milliseconds; 0 for none. */
    static long millis(String date) {
        Date d = parseDate(date);
        return d == null ? 0 : d.getTime();
    }

    /** The value of field in o as text ("UpdatedAt" stands for "updated_at" where the object names it so); null if absent. */
    static String field(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null) {
            StringBuilder camel = new StringBuilder();
            for (String part : name.split("_")) if (!part.isEmpty()) camel.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            e = o.get(camel.toString());
        }
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) return e.getAsJsonPrimitive().isNumber() ? number(e.getAsDouble()) : e.getAsString();
        return e.toString();
    }

    static String number(double d) {
        return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
    }

    /**
     * Keeps the items that pass every filter of the app's filter form, a JSON array of
     * {"field": f, "in": [...]} / "nin" / "gt" / "gte" / "lt" / "lte". Bad JSON is a ParseException.
     */
    static List<JsonObject> filter(List<JsonObject> items, String filtersJson) throws ParseException {
        if (filtersJson == null || filtersJson.trim().isEmpty()) return items;
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(filtersJson);
        } catch (RuntimeException e) {
            throw new ParseException(filtersJson, 0);
        }
        if (!parsed.isJsonArray()) throw new ParseException(filtersJson, 0);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items) {
            boolean pass = true;
            for (JsonElement fe : parsed.getAsJsonArray()) {
                JsonObject f = fe.getAsJsonObject();
                String v = field(item, f.get("field").getAsString());
                if (f.has("in") && !f.get("in").isJsonNull() && !texts(f.getAsJsonArray("in")).contains(v)) pass = false;
                if (f.has("nin") && !f.get("nin").isJsonNull() && texts(f.getAsJsonArray("nin")).contains(v)) pass = false;
                for (String op : new String[]{"gt", "gte", "lt", "lte"}) {
                    if (!f.has(op) || f.get(op).isJsonNull()) continue;
                    int c = compare(v, f.get(op).getAsString());
                    if (v == null || (op.equals("gt") && c <= 0) || (op.equals("gte") && c < 0)
                            || (op.equals("lt") && c >= 0) || (op.equals("lte") && c > 0)) pass = false;
                }
            }
            if (pass) out.add(item);
        }
        return out;
    }

    static Set<String> texts(JsonArray a) {
        Set<String> s = new HashSet<>();
        for (JsonElement e : a) s.add(e.getAsJsonPrimitive().isNumber() ? number(e.getAsDouble()) : e.getAsString());
        return s;
    }

    /** Dates as dates, numbers as numbers, else as text. */
    static int compare(String a, String b) {
        if (a == null) return -1;
        Date da = parseDate(a), db = parseDate(b);
        if (da != null && db != null) return da.compareTo(db);
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> list = new ArrayList<>();
        if (a != null) for (JsonElement e : a) list.add(e.getAsJsonObject());
        return list;
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }

    /** Page page (from 1) of size perPage; all items when either is missing. */
    static List<JsonObject> page(List<JsonObject> items, String page, String perPage) {
        if (page == null || perPage == null) return items;
        int size = Integer.parseInt(perPage), from = (Integer.parseInt(page) - 1) * size;
        if (from >= items.size() || from < 0) return Collections.emptyList();
        return items.subList(from, Math.min(items.size(), from + size));
    }

    JsonArray seedArray(String name) {
        return seed.has(name) ? seed.getAsJsonArray(name) : new JsonArray();
    }
}
