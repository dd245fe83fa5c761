/*
 * Stand-in for the Redmine server of the task manager's Redmine back end (RedmineManagerAdapter through
 * redmine-java-api 3.1.3; the real server cannot be had): its JSON REST API over plain HTTP on this machine,
 * for what the app uses: users (by name, with groups and memberships), issues (list by project/assignee/status,
 * one with attachments, journals and children, create, update with notes, status, custom fields and
 * uploaded files), custom field definitions, uploads. State is kept in memory, seeded from <data>/redmine.json
 * (users, groups, projects, trackers, statuses, priorities, custom_fields, issues, api_key); every request
 * needs the API key (query parameter "key" or header X-Redmine-API-Key), else 401. Updates write journals.
 * The app finds it through the server settings redmineUri / redmineApiAccessKey (and emc_project).
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.redmine.RedmineServer -Dexec.args="4100 stubs/servers/stubs/redmine/data"
 */
package stubs.redmine;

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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedmineServer {

    final JsonObject db;
    final String apiKey;
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    final Map<Integer, byte[]> files = new ConcurrentHashMap<>();
    final AtomicInteger ids = new AtomicInteger(1000);
    private final HttpServer http;

    public RedmineServer(int port, File dataDir) throws IOException {
        db = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "redmine.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        apiKey = db.get("api_key").getAsString();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        RedmineServer s = new RedmineServer(args.length > 0 ? Integer.parseInt(args[0]) : 4100,
                new File(args.length > 1 ? args[1] : "stubs/servers/stubs/redmine/data")).start();
        System.out.println("redmine stand-in on http://127.0.0.1:" + s.port());
    }

    public RedmineServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** An issue as stored (the state tests look at). */
    public synchronized JsonObject issue(int id) {
        for (JsonElement e : db.getAsJsonArray("issues")) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int code;
        String body;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String key = q.containsKey("key") ? q.get("key") : ex.getRequestHeaders().getFirst("X-Redmine-API-Key");
            byte[] in = read(ex.getRequestBody());
            Object[] r;
            if (!apiKey.equals(key)) r = new Object[]{401, ""};
            else synchronized (this) {
                r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), q, in, ex.getRequestHeaders().getFirst("Content-Type"));
            }
            code = (Integer) r[0];
            body = r[1] == null ? "" : r[1].toString();
        } catch (RuntimeException e) {
            code = 422;
            body = "{\"errors\":[\"" + e.getMessage() + "\"]}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object[] route(String method, String path, Map<String, String> q, byte[] in, String type) {
        Matcher m;
        if (method.equals("GET") && path.equals("/users.json")) return ok(list("users", users(q)));
        if (method.equals("GET") && path.equals("/custom_fields.json")) return ok(list("custom_fields", db.getAsJsonArray("custom_fields")));
        if (method.equals("GET") && path.equals("/issues.json")) return ok(list("issues", issues(q)));
        if (method.equals("POST") && path.equals("/uploads.json")) {
            String token = ids.incrementAndGet() + "." + UUID.randomUUID().toString().replace("-", "");
            uploads.put(token, in);
            JsonObject u = new JsonObject();
            u.addProperty("token", token);
            return new Object[]{201, wrap("upload", u)};
        }
        if (method.equals("POST") && path.equals("/issues.json")) {
            JsonObject i = new JsonObject();
            i.addProperty("id", ids.incrementAndGet());
            i.addProperty("created_on", now());
            i.add("status", named("statuses", 1));
            i.add("attachments", new JsonArray());
            i.add("journals", new JsonArray());
            apply(i, body(in), false);
            db.getAsJsonArray("issues").add(i);
            return new Object[]{201, wrap("issue", i)};
        }
        if ((m = Pattern.compile("/issues/(\\d+)\\.json").matcher(path)).matches()) {
            JsonObject i = issue(Integer.parseInt(m.group(1)));
            if (i == null) return new Object[]{404, ""};
            if (method.equals("PUT")) {
                apply(i, body(in), true);
                return new Object[]{200, ""};
            }
            JsonObject out = i.deepCopy();
            String include = q.getOrDefault("include", "");
            if (!include.contains("attachments")) out.remove("attachments");
            if (!include.contains("journals")) out.remove("journals");
            if (include.contains("children")) {
                JsonArray children = new JsonArray();
                for (JsonElement e : db.getAsJsonArray("issues")) {
                    JsonObject c = e.getAsJsonObject();
                    if (c.has("parent") && c.getAsJsonObject("parent").get("id").getAsInt() == i.get("id").getAsInt()) {
                        JsonObject child = new JsonObject();
                        child.add("id", c.get("id"));
                        child.add("subject", c.get("subject"));
                        children.add(child);
                    }
                }
                out.add("children", children);
            }
            return ok(wrap("issue", out));
        }
        if ((m = Pattern.compile("/attachments/download/(\\d+)/.*").matcher(path)).matches() && files.containsKey(Integer.parseInt(m.group(1)))) {
            return new Object[]{200, new String(files.get(Integer.parseInt(m.group(1))), StandardCharsets.ISO_8859_1)};
        }
        return new Object[]{404, ""};
    }

    // ---- data ----

    private JsonArray users(Map<String, String> q) {
        JsonArray out = new JsonArray();
        String name = q.get("name");
        String include = q.getOrDefault("include", "");
        for (JsonElement e : db.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            if (name != null && !u.get("login").getAsString().contains(name)) continue;
            JsonArray groups = new JsonArray();
            for (JsonElement g : db.getAsJsonArray("groups")) {
                for (JsonElement uid : g.getAsJsonObject().getAsJsonArray("user_ids"))
                    if (uid.getAsInt() == u.get("id").getAsInt()) groups.add(idName(g.getAsJsonObject()));
            }
            if (include.contains("groups")) u.add("groups", groups);
            if (!include.contains("memberships")) u.remove("memberships");
            out.add(u);
        }
        return out;
    }

    private JsonArray issues(Map<String, String> q) {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("issues")) {
            JsonObject i = e.getAsJsonObject();
            if (q.containsKey("project_id")) {
                JsonObject p = project(i.getAsJsonObject("project").get("id").getAsInt());
                String want = q.get("project_id");
                if (!want.equals(p.get("identifier").getAsString()) && !want.equals(p.get("id").getAsString())) continue;
            }
            if (q.containsKey("assigned_to_id") && (!i.has("assigned_to")
                    || !q.get("assigned_to_id").equals(i.getAsJsonObject("assigned_to").get("id").getAsString()))) continue;
            String status = q.getOrDefault("status_id", "open");
            boolean closed = named("statuses", i.getAsJsonObject("status").get("id").getAsInt()).has("is_closed")
                    && named("statuses", i.getAsJsonObject("status").get("id").getAsInt()).get("is_closed").getAsBoolean();
            if (status.equals("open") && closed || status.equals("closed") && !closed) continue;
            if (status.matches("\\d+") && !status.equals(i.getAsJsonObject("status").get("id").getAsString())) continue;
            JsonObject copy = i.deepCopy();
            copy.remove("attachments");
            copy.remove("journals");
            out.add(copy);
        }
        return out;
    }

    /** Applies an issue body as Redmine does; on update each changed attribute and the notes go to a new journal. */
    private void apply(JsonObject i, JsonObject b, boolean journal) {
        JsonArray details = new JsonArray();
        String[][] refs = {{"project_id", "project", "projects"}, {"tracker_id", "tracker", "trackers"}, {"status_id", "status", "statuses"},
                {"priority_id", "priority", "priorities"}, {"assigned_to_id", "assigned_to", "users"}, {"author_id", "author", "users"}};
        for (String[] f : refs) {
            if (!b.has(f[0]) || b.get(f[0]).isJsonNull()) continue;
            JsonElement v = b.get(f[0]);
            int id = v.getAsString().matches("\\d+") ? v.getAsInt() : project(v.getAsString()).get("id").getAsInt();
            JsonObject target = f[2].equals("users") && named("users", id) == null ? named("groups", id) : named(f[2], id);
            if (target == null) throw new IllegalArgumentException(f[0] + " is invalid");
            String old = i.has(f[1]) ? i.getAsJsonObject(f[1]).get("id").getAsString() : null;
            if (!String.valueOf(id).equals(old)) details.add(detail("attr", f[0], old, String.valueOf(id)));
            i.add(f[1], idName(target));
        }
        for (String f : new String[]{"subject", "description", "start_date", "due_date", "done_ratio", "spent_hours"}) {
            if (!b.has(f) || b.get(f).isJsonNull()) continue;
            String old = i.has(f) && !i.get(f).isJsonNull() ? i.get(f).getAsString() : null;
            if (!b.get(f).getAsString().equals(old)) details.add(detail("attr", f, old, b.get(f).getAsString()));
            i.add(f, b.get(f));
        }
        if (b.has("parent_issue_id") && !b.get("parent_issue_id").isJsonNull()) {
            JsonObject parent = new JsonObject();
            parent.add("id", b.get("parent_issue_id"));
            i.add("parent", parent);
        }
        if (b.has("custom_field_values")) {
            // the form redmine-java-api writes: {"<field id>": "<value>", ...}
            JsonArray given = new JsonArray();
            for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("custom_field_values").entrySet()) {
                JsonObject f = new JsonObject();
                f.addProperty("id", Integer.parseInt(e.getKey()));
                f.add("value", e.getValue());
                given.add(f);
            }
            b.add("custom_fields", given);
        }
        if (b.has("custom_fields")) {
            JsonArray fields = i.has("custom_fields") ? i.getAsJsonArray("custom_fields") : new JsonArray();
            for (JsonElement e : b.getAsJsonArray("custom_fields")) {
                JsonObject given = e.getAsJsonObject();
                JsonObject def = named("custom_fields", given.get("id").getAsInt());
                if (def == null) continue;
                JsonObject field = null;
                for (JsonElement fe : fields) if (fe.getAsJsonObject().get("id").getAsInt() == given.get("id").getAsInt()) field = fe.getAsJsonObject();
                if (field == null) {
                    field = idName(def);
                    fields.add(field);
                }
                String old = field.has("value") && !field.get("value").isJsonNull() ? field.get("value").getAsString() : null;
                JsonElement value = given.has("value") ? given.get("value") : JsonNull.INSTANCE;
                if (!value.isJsonNull() && !value.getAsString().equals(old)) details.add(detail("cf", given.get("id").getAsString(), old, value.getAsString()));
                field.add("value", value);
            }
            i.add("custom_fields", fields);
        }
        if (b.has("uploads")) {
            for (JsonElement e : b.getAsJsonArray("uploads")) {
                JsonObject u = e.getAsJsonObject();
                byte[] data = uploads.remove(u.get("token").getAsString());
                if (data == null) throw new IllegalArgumentException("upload token is invalid");
                JsonObject a = new JsonObject();
                int id = ids.incrementAndGet();
                String name = u.has("filename") ? u.get("filename").getAsString() : "file";
                a.addProperty("id", id);
                a.addProperty("filename", name);
                a.addProperty("filesize", data.length);
                a.add("content_type", u.has("content_type") ? u.get("content_type") : JsonNull.INSTANCE);
                a.add("description", u.has("description") ? u.get("description") : JsonNull.INSTANCE);
                a.addProperty("content_url", "/attachments/download/" + id + "/" + name);
                a.addProperty("created_on", now());
                files.put(id, data);
                i.getAsJsonArray("attachments").add(a);
                details.add(detail("attachment", String.valueOf(id), null, name));
            }
        }
        String notes = b.has("notes") && !b.get("notes").isJsonNull() ? b.get("notes").getAsString() : "";
        i.addProperty("updated_on", now());
        if (journal && (details.size() > 0 || !notes.isEmpty())) {
            JsonObject j = new JsonObject();
            j.addProperty("id", ids.incrementAndGet());
            j.add("user", i.has("assigned_to") ? i.get("assigned_to") : JsonNull.INSTANCE);
            j.addProperty("notes", notes);
            j.addProperty("created_on", now());
            j.add("details", details);
            i.getAsJsonArray("journals").add(j);
        }
    }

    private JsonObject project(Object idOrIdentifier) {
        for (JsonElement e : db.getAsJsonArray("projects")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("id").getAsString().equals(idOrIdentifier.toString()) || p.get("identifier").getAsString().equals(idOrIdentifier.toString())) return p;
        }
        throw new IllegalArgumentException("project is invalid");
    }

    private JsonObject named(String table, int id) {
        for (JsonElement e : db.getAsJsonArray(table)) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject idName(JsonObject o) {
        JsonObject r = new JsonObject();
        r.add("id", o.get("id"));
        String name = o.has("name") ? o.get("name").getAsString()
                : o.has("firstname") ? o.get("firstname").getAsString() + " " + o.get("lastname").getAsString() : o.get("login").getAsString();
        r.addProperty("name", name);
        return r;
    }

    private static JsonObject detail(String property, String name, String old, String now) {
        JsonObject d = new JsonObject();
        d.addProperty("property", property);
        d.addProperty("name", name);
        d.addProperty("old_value", old);
        d.addProperty("new_value", now);
        return d;
    }

    private static JsonObject body(byte[] in) {
        JsonObject o = JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject();
        return o.has("issue") ? o.getAsJsonObject("issue") : o;
    }

    private static JsonObject list(String name, JsonArray items) {
        JsonObject o = wrap(name, items);
        o.addProperty("total_count", items.size());
        o.addProperty("offset", 0);
        o.addProperty("limit", Math.max(25, items.size()));
        return o;
    }

    private static JsonObject wrap(String name, JsonElement e) {
        JsonObject o = new JsonObject();
        o.add(name, e);
        return o;
    }

    private static Object[] ok(JsonObject o) {
        return new Object[]{200, o};
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            try {
                if (eq > 0) q.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return q;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
