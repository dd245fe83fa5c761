/*
 * Part of the gateway stand-in (see GatewayServer): the REST families the app calls, with their
 * state in memory: lone workers, yellow alarm, emergencies, guard tours, positions, waypoints,
 * indoor data, EMC tasks, call requests, the user action journal and updates.
 */
package stubs.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import stubs.gateway.GatewayServer.Call;
import stubs.gateway.GatewayServer.Reply;

class GatewayApi {

    private final GatewayServer s;
    private final AtomicInteger ids = new AtomicInteger(100);

    /** user key -> lone worker properties (the app's LwpUserProperties) */
    private final Map<String, JsonObject> loneWorkers = new ConcurrentHashMap<>();
    /** user key -> end of the running yellow alarm (ms) */
    private final Map<String, Long> yellowEnds = new ConcurrentHashMap<>();
    private final List<JsonObject> emergencies = new CopyOnWriteArrayList<>();
    private final List<JsonObject> guardTours = new CopyOnWriteArrayList<>();
    /** user key -> last position, with "received" (ms) */
    private final Map<String, JsonObject> positions = new ConcurrentHashMap<>();
    private final List<JsonObject> waypoints = new CopyOnWriteArrayList<>();
    private final List<JsonObject> measures = new CopyOnWriteArrayList<>();
    private final Map<String, String> coordinateFormats = new ConcurrentHashMap<>();
    private final Map<String, Long> lastResolve = new ConcurrentHashMap<>();
    private final List<JsonObject> issues = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> uploads = new ConcurrentHashMap<>();
    private final List<JsonObject> callRequests = new CopyOnWriteArrayList<>();
    private final List<JsonObject> journal = new CopyOnWriteArrayList<>();

    GatewayApi(GatewayServer server) {
        this.s = server;
        for (JsonElement e : s.users) {
            JsonObject u = e.getAsJsonObject();
            if (u.has("lone_worker")) loneWorkers.put(GatewayServer.key(u), loneWorker(u));
        }
        for (JsonObject t : GatewayServer.objects(s.seedArray("guard_tours"))) guardTours.add(t.deepCopy());
    }

    private int nextId() {
        return ids.incrementAndGet();
    }

    void routes() {
        loneWorkerRoutes();
        emergencyRoutes();
        guardTourRoutes();
        mapRoutes();
        indoorRoutes();
        emcRoutes();
        callRequestRoutes();
        journalRoutes();
        updateRoutes();
    }

    // ---- lone worker and yellow alarm ----

    /** The lone worker record of a user: defaults, then what users.json gives under "lone_worker". */
    private JsonObject loneWorker(JsonObject user) {
        JsonObject p = JsonParser.parseString("{\"sensor_check_error\":\"\",\"enabled\":true,\"active\":false,"
                + "\"panic_call_enabled\":false,\"panic_sms_enabled\":false,\"panic_email_enabled\":false,\"warning_timer\":30,"
                + "\"periodic_check\":false,\"periodic_alarm_duration\":60,\"man_down\":false,\"nfc_mandown\":false,"
                + "\"nfc_confirm_mandown\":false,\"tilt_timer\":10,\"degree\":45,\"track_movement\":false,\"inactivity_timer\":60,"
                + "\"impact_detection\":false,\"impact_limit\":3.0,\"impact_time\":100,\"battery_emergency_call_enabled\":false,"
                + "\"battery_level_monitor\":false,\"battery_level_alarm\":10,\"battery_level_warning\":20,\"disconnect_monitor\":false,"
                + "\"connect_monitor\":false,\"yellow_alarm_check_time\":300,\"fall_detection_enabled\":false,\"fall_threshold\":3.0,"
                + "\"free_fall_time\":100,\"disable_on_charging\":false,\"sc_gps\":false,\"sc_bt\":false,\"sc_wifi\":false,"
                + "\"sc_valid_period\":1800,\"indoor_position\":{},\"sc_panic_gsm\":false,\"is_vehicle\":false}").getAsJsonObject();
        p.add("id", user.get("id"));
        p.add("user_id", user.get("id"));
        p.add("server_id", user.get("server_id"));
        p.addProperty("created_at", GatewayServer.now());
        p.addProperty("updated_at", GatewayServer.now());
        JsonElement own = user.get("lone_worker");
        if (own.isJsonObject()) for (Map.Entry<String, JsonElement> e : own.getAsJsonObject().entrySet()) p.add(e.getKey(), e.getValue());
        return p;
    }

    /** Saves a change of a lone worker and sends lw_update (an array of one) to that user. */
    private Reply lwChanged(Call call, JsonObject p) {
        p.addProperty("updated_at", GatewayServer.now());
        JsonArray data = new JsonArray();
        data.add(p);
        String key = GatewayServer.key(call.user);
        s.emit("lw_update", data, u -> GatewayServer.key(u).equals(key));
        return s.status(true, "");
    }

    private void loneWorkerRoutes() {
        s.route("GET", "/api/lone_workers/(\\d+)/(\\d+)", call -> {
            JsonObject p = loneWorkers.get(call.group(1) + ":" + call.group(2));
            if (p == null) return s.error(410, "no lone worker");
            JsonObject o = new JsonObject();
            o.add("loneWorker", p);
            o.addProperty("success", true);
            return s.ok(o);
        });
        s.route("GET", "/actions/lone_workers/(activate|deactivate)", call -> {
            JsonObject p = loneWorkers.get(GatewayServer.key(call.user));
            if (p == null) return s.error(410, "no lone worker");
            boolean activate = call.group(1).equals("activate");
            if (activate && !p.get("enabled").getAsBoolean()) return s.status(false, "lone worker protection is disabled");
            p.addProperty("active", activate);
            return lwChanged(call, p);
        });
        s.route("POST", "/actions/lone_workers/sensor_check", call -> {
            JsonObject p = loneWorkers.get(GatewayServer.key(call.user));
            if (p == null) return s.error(410, "no lone worker");
            JsonObject b = call.json();
            boolean success = b.has("success") && b.get("success").getAsBoolean();
            p.addProperty("last_sensor_check", GatewayServer.now());
            p.addProperty("sensor_check_error", success ? "" : (b.has("problems") ? b.get("problems").getAsString() : "failed"));
            return lwChanged(call, p);
        });
        s.route("GET", "/api/lone_workers/nfc_mandown", call -> {
            JsonObject p = loneWorkers.get(GatewayServer.key(call.user));
            if (p == null) return s.error(410, "no lone worker");
            p.addProperty("nfc_mandown", !p.get("nfc_mandown").getAsBoolean());
            return lwChanged(call, p);
        });
        s.route("GET", "/actions/lone_workers/yellow_alarm/(start|stop|continue|time_left)", call -> {
            String key = GatewayServer.key(call.user);
            JsonObject p = loneWorkers.get(key);
            if (p == null) return s.error(410, "no lone worker");
            long period = p.get("yellow_alarm_check_time").getAsLong() * 1000;
            Long end = yellowEnds.get(key);
            boolean running = end != null && end > System.currentTimeMillis();
            JsonObject who = new JsonObject();
            who.add("user_id", call.user.get("id"));
            switch (call.group(1)) {
                case "start":
                    if (running) return s.status(false, "yellow alarm already running");
                    yellowEnds.put(key, System.currentTimeMillis() + period);
                    s.emit("ya_start", who, u -> GatewayServer.key(u).equals(key));
                    return s.status(true, "");
                case "continue":
                    if (!running) return s.status(false, "no yellow alarm running");
                    yellowEnds.put(key, System.currentTimeMillis() + period);
                    return s.status(true, "");
                case "stop":
                    if (end == null) return s.status(false, "no yellow alarm running");
                    yellowEnds.remove(key);
                    s.emit("ya_stop", who, u -> GatewayServer.key(u).equals(key));
                    return s.status(true, "");
                default:
                    JsonObject o = new JsonObject();
                    o.addProperty("time_left", running ? (end - System.currentTimeMillis() + 999) / 1000 : 0);
                    o.addProperty("success", true);
                    return s.ok(o);
            }
        });
    }

    // ---- emergencies ----

    private void emergencyRoutes() {
        s.route("POST", "/actions/emergency/start", call -> {
            JsonObject b = call.json();
            if (!b.has("event") || !b.get("event").isJsonObject()) return s.error(400, "no event");
            JsonObject e = b.getAsJsonObject("event").deepCopy();
            int id = nextId();
            e.addProperty("id", id);
            e.add("user_id", call.user.get("id"));
            e.add("server_id", call.user.get("server_id"));
            e.addProperty("active", true);
            if (!e.has("time")) e.addProperty("time", GatewayServer.now());
            e.addProperty("created_at", GatewayServer.now());
            e.addProperty("updated_at", GatewayServer.now());
            emergencies.add(e);
            s.emit("emergency", e, u -> true);
            JsonObject o = new JsonObject();
            o.addProperty("emergency_id", id);
            o.addProperty("message", "");
            o.addProperty("success", true);
            return s.ok(o);
        });
        s.route("POST", "/actions/emergency/stop", call -> {
            JsonObject b = call.json();
            JsonObject asked = b.has("event") && b.get("event").isJsonObject() ? b.getAsJsonObject("event") : new JsonObject();
            long id = asked.has("id") ? asked.get("id").getAsLong() : 0;
            JsonObject found = null;
            for (JsonObject e : emergencies) {
                boolean mine = e.get("user_id").getAsInt() == call.userId() && e.get("active").getAsBoolean();
                if (id != 0 ? e.get("id").getAsLong() == id : mine) found = e;
            }
            if (found == null || !found.get("active").getAsBoolean()) return s.status(false, "no such running emergency");
            found.addProperty("active", false);
            found.addProperty("updated_at", GatewayServer.now());
            s.emit("stop_emergency", found, u -> true);
            return s.status(true, "");
        });
        s.route("GET", "/api/emergency", call -> {
            List<JsonObject> list = new ArrayList<>(emergencies);
            list.sort(Comparator.comparingLong(e -> GatewayServer.millis(GatewayServer.field(e, "time"))));
            if (!"asc".equals(call.param("sort_dir"))) java.util.Collections.reverse(list);
            JsonObject o = new JsonObject();
            o.add("emergencyEvents", GatewayServer.array(GatewayServer.page(list, call.param("page"), call.param("per_page"))));
            return s.ok(o);
        });
    }

    // ---- guard tours ----

    private JsonObject tour(int id) {
        for (JsonObject t : guardTours) if (t.get("id").getAsInt() == id) return t;
        return null;
    }

    /** The points of a tour; the app gets them as a JSON text in "points". */
    private JsonArray points(JsonObject t) {
        return t.has("points") ? JsonParser.parseString(t.get("points").getAsString()).getAsJsonArray() : new JsonArray();
    }

    /** The data of the lite guard tour events (the app's GuardTourLite). */
    private JsonObject lite(JsonObject t, JsonObject point) {
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId());
        o.add("server_id", t.get("server_id"));
        o.add("guard_tour_id", t.get("id"));
        o.add("guard_tour_name", t.get("name"));
        o.addProperty("point_id", point == null ? 0 : point.get("pointNum").getAsInt());
        o.addProperty("point_name", point == null || !point.has("pointName") ? "" : point.get("pointName").getAsString());
        return o;
    }

    private void tourChanged(JsonObject t, String event, JsonObject point) {
        t.addProperty("UpdatedAt", GatewayServer.now());
        JsonObject update = lite(t, point);
        JsonArray list = new JsonArray();
        list.add(t);
        update.add("guard_tours", list);
        s.emit("guard_tour_update", update, u -> true);
        s.emit(event, lite(t, point), u -> true);
    }

    private JsonObject startedTourOf(int userId) {
        for (JsonObject t : guardTours) if (t.get("started").getAsBoolean() && t.get("user_id").getAsInt() == userId) return t;
        return null;
    }

    private void guardTourRoutes() {
        s.route("GET", "/api/guard_tours", call -> {
            try {
                JsonObject o = new JsonObject();
                o.add("guard_tours", GatewayServer.array(GatewayServer.filter(new ArrayList<>(guardTours), call.param("filters"))));
                return s.ok(o);
            } catch (ParseException e) {
                return s.error(400, "bad filters");
            }
        });
        s.route("GET", "/api/guard_tours/count", call -> {
            JsonObject o = new JsonObject();
            o.addProperty("count", guardTours.size());
            o.addProperty("success", true);
            return s.ok(o);
        });
        s.route("GET", "/api/guard_tours/(\\d+)/time_left", call -> {
            JsonObject t = tour(Integer.parseInt(call.group(1)));
            if (t == null) return s.error(404, "no such guard tour");
            long left = -1;
            if (t.get("started").getAsBoolean()) {
                for (JsonElement pe : points(t)) {
                    JsonObject p = pe.getAsJsonObject();
                    if (p.has("visited") && p.get("visited").getAsBoolean()) continue;
                    long delay = p.has("delay") ? p.get("delay").getAsLong() : 0;
                    long since = (System.currentTimeMillis() - t.get("last_check").getAsLong()) / 1000;
                    left = Math.max(0, delay - since);
                    break;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("time_left", left);
            o.addProperty("success", true);
            return s.ok(o);
        });
        s.route("POST", "/actions/guard_tours/start", call -> {
            JsonObject b = call.json();
            JsonObject t = b.has("guard_tour_id") ? tour(b.get("guard_tour_id").getAsInt()) : null;
            if (t == null) return s.status(false, "no such guard tour");
            if (t.get("started").getAsBoolean()) return s.status(false, "guard tour already started");
            JsonObject who = b.getAsJsonObject("user_id");
            JsonArray pts = points(t);
            for (JsonElement p : pts) p.getAsJsonObject().addProperty("visited", false);
            t.addProperty("points", pts.toString());
            t.addProperty("started", true);
            t.add("user_id", who.get("id"));
            t.addProperty("last_check", System.currentTimeMillis());
            tourChanged(t, "guard_tour_started", null);
            return s.status(true, "");
        });
        s.route("POST", "/actions/guard_tours/stop", call -> {
            JsonObject b = call.json();
            JsonObject t = startedTourOf(b.has("id") ? b.get("id").getAsInt() : call.userId());
            if (t == null) return s.status(false, "no guard tour started");
            t.addProperty("started", false);
            tourChanged(t, "guard_tour_stopped", null);
            return s.status(true, "");
        });
        s.route("POST", "/actions/guard_tours/(qr|nfc)", call -> {
            JsonObject b = call.json();
            JsonObject code;
            try {
                code = JsonParser.parseString(b.get("data").getAsString()).getAsJsonObject();
            } catch (RuntimeException e) {
                return s.status(false, "unreadable code");
            }
            JsonObject t = startedTourOf(call.userId());
            if (t == null) return s.status(false, "no guard tour started");
            if (!t.get("mode").getAsString().equals("guard_tour_mode_" + call.group(1))) return s.status(false, "wrong check-in mode");
            JsonArray pts = points(t);
            String subject = code.has("subject") ? code.get("subject").getAsString() : "";
            for (JsonElement pe : pts) {
                JsonObject p = pe.getAsJsonObject();
                if (!subject.equals(GatewayServer.field(p, "pointLabel")) || (p.has("visited") && p.get("visited").getAsBoolean())) continue;
                p.addProperty("visited", true);
                t.addProperty("points", pts.toString());
                t.addProperty("last_check", System.currentTimeMillis());
                tourChanged(t, "guard_tour_checkpoint", p);
                boolean all = true;
                for (JsonElement q : pts) all &= q.getAsJsonObject().get("visited").getAsBoolean();
                if (all) {
                    t.addProperty("started", false);
                    tourChanged(t, "guard_tour_finished", null);
                }
                return s.status(true, "");
            }
            return s.status(false, "wrong point");
        });
        s.route("POST", "/actions/guard_tours/comment", call -> {
            JsonObject b = call.json();
            JsonObject t = b.has("guard_tour_id") ? tour(b.get("guard_tour_id").getAsInt()) : null;
            if (t == null) return s.status(false, "no such guard tour");
            if (!t.has("comments")) t.add("comments", new JsonArray());
            t.getAsJsonArray("comments").add(b);
            return s.status(true, "");
        });
    }

    // ---- positions, zones, waypoints ----

    private void mapRoutes() {
        s.route("GET", "/api/zones", call -> {
            JsonObject o = new JsonObject();
            o.add("zones", s.seedArray("zones"));
            o.addProperty("success", true);
            return s.ok(o);
        });
        s.route("POST", "/api/positions", call -> {
            JsonObject b = call.json();
            JsonObject p = b.has("position") ? b.getAsJsonObject("position") : null;
            if (p == null || !p.has("lat") || !p.has("lon")) return s.error(400, "no position");
            JsonObject pos = p.deepCopy();
            pos.addProperty("id", nextId());
            pos.add("user_id", call.user.get("id"));
            pos.add("server_id", call.user.get("server_id"));
            if (!pos.has("timestamp")) pos.addProperty("timestamp", GatewayServer.now());
            pos.addProperty("time_passed", 0);
            pos.addProperty("received", System.currentTimeMillis());
            positions.put(GatewayServer.key(call.user), pos);
            s.emit("pos_post", pos, u -> true);
            return s.status(true, "");
        });
        s.route("GET", "/api/positions/last", call -> {
            JsonArray list = new JsonArray();
            for (JsonObject p : positions.values()) {
                JsonObject o = p.deepCopy();
                o.addProperty("time_passed", System.currentTimeMillis() - p.get("received").getAsLong());
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("positions", list);
            return s.ok(o);
        });
        s.route("GET", "/api/waypoints", call -> {
            JsonObject o = new JsonObject();
            o.add("waypoints", GatewayServer.array(waypoints));
            o.addProperty("success", true);
            return s.ok(o);
        });
        s.route("POST", "/api/waypoints", call -> {
            JsonObject b = call.json();
            JsonArray list = b.has("waypoints") ? b.getAsJsonArray("waypoints") : new JsonArray();
            if (list.size() == 0) return s.error(400, "no waypoints");
            JsonArray created = new JsonArray();
            for (JsonElement e : list) {
                JsonObject w = e.getAsJsonObject().deepCopy();
                w.addProperty("id", nextId());
                w.addProperty("CreatedAt", GatewayServer.now());
                w.addProperty("UpdatedAt", GatewayServer.now());
                w.add("server_id", call.user.get("server_id"));
                waypoints.add(w);
                created.add(w);
            }
            s.emit("waypoint_create", created, u -> true);
            return s.empty(201);
        });
    }

    // ---- indoor ----

    private JsonObject level(int id) {
        for (JsonObject l : GatewayServer.objects(s.seedArray("levels"))) if (l.get("id").getAsInt() == id) return l;
        return null;
    }

    private void indoorRoutes() {
        s.route("GET", "/api/indoor/levels", call -> {
            JsonObject o = new JsonObject();
            o.add("levels", s.seedArray("levels"));
            return s.ok(o);
        });
        s.route("GET", "/api/indoor/locations", call -> {
            JsonObject o = new JsonObject();
            o.add("locations", s.seedArray("locations"));
            return s.ok(o);
        });
        s.route("GET", "/api/indoor/beacons", call -> {
            try {
                JsonObject o = new JsonObject();
                o.add("beacons", GatewayServer.array(GatewayServer.filter(GatewayServer.objects(s.seedArray("beacons")), call.param("filters"))));
                return s.ok(o);
            } catch (ParseException e) {
                return s.error(400, "bad filters");
            }
        });
        s.route("POST", "/api/indoor/pos_bcn_measures", call -> {
            JsonObject b = call.json();
            JsonArray list = b.has("pos_bcn_measures") ? b.getAsJsonArray("pos_bcn_measures") : new JsonArray();
            if (list.size() == 0) return s.error(400, "no measures");
            for (JsonElement e : list) {
                JsonObject m = e.getAsJsonObject().deepCopy();
                if (!m.has("level_id") || level(m.get("level_id").getAsInt()) == null) return s.error(422, "unknown level");
                m.addProperty("id", nextId());
                m.add("server_id", call.user.get("server_id"));
                m.add("user_id", call.user.get("id"));
                m.addProperty("created_at", GatewayServer.now());
                measures.add(m);
            }
            return s.status(true, list.size() + " measures saved");
        });
        s.route("GET", "/api/indoor/pos_bcn_measures/collected_positions/(\\d+)", call -> {
            JsonArray list = new JsonArray();
            for (JsonObject m : measures) {
                if (m.get("level_id").getAsInt() != Integer.parseInt(call.group(1))) continue;
                JsonObject c = new JsonObject();
                if (m.has("pixel_coordinates")) c.add("pixel_coordinates", m.get("pixel_coordinates"));
                if (m.has("gps_coordinates")) c.add("gps_coordinates", m.get("gps_coordinates"));
                list.add(c);
            }
            JsonObject o = new JsonObject();
            o.add("formatted_coordinates", list);
            return s.ok(o);
        });
        s.route("OPTIONS", "/actions/indoor", call -> {
            String format = call.param("coordinate_format");
            if (!"PixelFormat".equals(format) && !"GpsFormat".equals(format)) return s.error(400, "coordinate_format is PixelFormat or GpsFormat");
            coordinateFormats.put(GatewayServer.key(call.user), format);
            return s.status(true, "");
        });
        s.route("POST", "/actions/indoor/localisation/resolve_position", this::resolvePosition);
        s.route("GET", "/api/config/general/([^/]+)", call -> {
            JsonObject settings = s.seed.has("settings") ? s.seed.getAsJsonObject("settings") : new JsonObject();
            if (!settings.has(call.group(1))) return s.error(404, "no such setting");
            JsonObject o = new JsonObject();
            o.add("value", settings.get(call.group(1)));
            return s.ok(o);
        });
        s.route("GET", "/actions/files", call -> {
            String id = call.header("File-Id");
            File f = id == null ? null : new File(new File(s.dataDir, "files"), new File(id).getName());
            if (f == null || !f.isFile()) return s.error(404, "no such file");
            return new Reply(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
        });
    }

    /**
     * The trained point whose beacon signals lie nearest to the heard ones (a beacon not heard
     * counts as -100): 461 while nothing is trained, 425 when asked again within the report period.
     */
    private Reply resolvePosition(Call call) {
        JsonObject b = call.json();
        JsonObject heard = b.has("beacons") ? b.getAsJsonObject("beacons") : new JsonObject();
        if (heard.size() == 0) return s.error(400, "no beacons");
        if (measures.isEmpty()) return s.error(461, "location not trained");
        String key = GatewayServer.key(call.user);
        JsonObject settings = s.seed.has("settings") ? s.seed.getAsJsonObject("settings") : new JsonObject();
        long period = settings.has("indoor_report_period") ? settings.get("indoor_report_period").getAsLong() * 1000 : 0;
        Long last = lastResolve.get(key);
        if (last != null && System.currentTimeMillis() - last < period) return s.error(425, "too early");
        lastResolve.put(key, System.currentTimeMillis());
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonObject m : measures) {
            Map<String, Double> trained = new LinkedHashMap<>();
            for (JsonElement r : m.getAsJsonArray("beacon_reports")) {
                JsonObject report = r.getAsJsonObject();
                trained.put(report.get("beacon_code").getAsString(), report.get("signal").getAsDouble());
            }
            java.util.Set<String> codes = new java.util.HashSet<>(trained.keySet());
            codes.addAll(heard.keySet());
            double d = 0;
            for (String c : codes) {
                double x = trained.getOrDefault(c, -100.0) - (heard.has(c) ? heard.get(c).getAsDouble() : -100.0);
                d += x * x;
            }
            if (d < bestDistance) {
                bestDistance = d;
                best = m;
            }
        }
        JsonObject content = new JsonObject();
        content.add("user_id", call.user.get("id"));
        content.add("level_id", best.get("level_id"));
        JsonObject level = level(best.get("level_id").getAsInt());
        if (level != null && level.has("location_id")) content.add("location_id", level.get("location_id"));
        String format = coordinateFormats.getOrDefault(key, "PixelFormat");
        String coordinates = format.equals("GpsFormat") ? "gps_coordinates" : "pixel_coordinates";
        if (best.has(coordinates)) content.add(coordinates, best.get(coordinates));
        s.emit("indoor_position", content, u -> true);
        JsonObject o = new JsonObject();
        o.add("content", content);
        return s.ok(o);
    }

    // ---- EMC tasks ----

    private static String redmineTime() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private JsonObject issue(int id) {
        for (JsonObject i : issues) if (i.get("id").getAsInt() == id) return i;
        return null;
    }

    /** {"id": id, "name": name} with the name from the seed list (or a user's name); null for no id. */
    private JsonObject named(String list, JsonElement id) {
        if (id == null || id.isJsonNull()) return null;
        JsonObject o = new JsonObject();
        o.add("id", id);
        String name = "";
        for (JsonObject e : GatewayServer.objects(s.seedArray(list))) if (e.get("id").equals(id)) name = e.get("name").getAsString();
        if (list.equals("users")) for (JsonElement u : s.users) if (u.getAsJsonObject().get("id").equals(id)) name = u.getAsJsonObject().get("name").getAsString();
        o.addProperty("name", name);
        return o;
    }

    private JsonObject me(Call call) {
        JsonObject o = new JsonObject();
        o.add("id", call.user.get("id"));
        o.add("name", call.user.get("name"));
        return o;
    }

    /** Sets the fields a SimpleIssue gives; notes and status changes go to the journal. */
    private String apply(Call call, JsonObject issue, JsonObject body, boolean create) {
        if (body.has("project_id") && !body.get("project_id").isJsonNull()) {
            JsonObject project = named("projects", body.get("project_id"));
            if (project.get("name").getAsString().isEmpty()) return "unknown project";
            issue.add("project", project);
        }
        JsonArray details = new JsonArray();
        for (String[] f : new String[][]{{"tracker_id", "tracker", "trackers"}, {"status_id", "status", "issue_statuses"},
                {"priority_id", "priority", "issue_priorities"}, {"assigned_to_id", "assigned_to", "users"}}) {
            if (!body.has(f[0]) || body.get(f[0]).isJsonNull()) continue;
            JsonObject old = issue.has(f[1]) && issue.get(f[1]).isJsonObject() ? issue.getAsJsonObject(f[1]) : null;
            if (!create && (old == null || !old.get("id").equals(body.get(f[0])))) {
                JsonObject d = new JsonObject();
                d.addProperty("property", "attr");
                d.addProperty("name", f[0]);
                d.addProperty("old_value", old == null ? null : old.get("id").getAsString());
                d.addProperty("new_value", body.get(f[0]).getAsString());
                details.add(d);
            }
            issue.add(f[1], named(f[2], body.get(f[0])));
        }
        for (String f : new String[]{"subject", "description", "start_date", "done_ratio", "spent_hours", "parent_issue_id", "custom_fields"}) {
            if (body.has(f) && !body.get(f).isJsonNull()) issue.add(f, body.get(f));
        }
        if (body.has("uploads") && body.get("uploads").isJsonArray()) {
            for (JsonElement ue : body.getAsJsonArray("uploads")) {
                JsonObject u = uploads.get(GatewayServer.field(ue.getAsJsonObject(), "token"));
                if (u == null) return "unknown upload token";
                // the task names the file as it wants it shown
                u = u.deepCopy();
                for (String f : new String[]{"filename", "content_type", "description"}) {
                    if (GatewayServer.field(ue.getAsJsonObject(), f) != null) u.add(f, ue.getAsJsonObject().get(f));
                }
                JsonObject a = new JsonObject();
                int id = nextId();
                a.addProperty("id", id);
                a.add("filename", u.get("filename"));
                a.addProperty("filesize", u.get("size").getAsInt());
                a.add("content_type", u.get("content_type"));
                a.add("description", u.get("description"));
                a.addProperty("content_url", "/attachments/download/" + id + "/" + u.get("filename").getAsString());
                a.add("author", me(call));
                a.addProperty("created_on", redmineTime());
                issue.getAsJsonArray("attachments").add(a);
            }
        }
        String notes = GatewayServer.field(body, "notes");
        if ((notes != null && !notes.isEmpty()) || details.size() > 0) {
            JsonObject j = new JsonObject();
            j.addProperty("id", nextId());
            j.addProperty("notes", notes == null ? "" : notes);
            j.add("user", me(call));
            j.addProperty("created_on", redmineTime());
            j.add("details", details);
            issue.getAsJsonArray("journals").add(j);
        }
        issue.addProperty("updated_on", redmineTime());
        return null;
    }

    private Reply issueReply(int code, JsonObject issue) {
        JsonObject o = new JsonObject();
        o.add("issue", issue);
        return s.json(code, o);
    }

    private JsonArray ids(int id) {
        JsonArray a = new JsonArray();
        a.add(id);
        return a;
    }

    private void emcRoutes() {
        s.route("GET", "/api/emc/projects\\.json", call -> {
            JsonArray projects = s.seedArray("projects");
            JsonObject o = new JsonObject();
            o.addProperty("total_count", projects.size());
            o.addProperty("offset", 0);
            o.addProperty("limit", projects.size());
            o.add("projects", projects);
            return s.ok(o);
        });
        s.route("GET", "/api/emc/issues\\.json", call -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject i : issues) {
                String project = i.has("project") ? GatewayServer.field(i.getAsJsonObject("project"), "id") : null;
                if (call.param("project_id") != null && !call.param("project_id").equals(project)) continue;
                String assigned = i.has("assigned_to") && i.get("assigned_to").isJsonObject() ? GatewayServer.field(i.getAsJsonObject("assigned_to"), "id") : null;
                if (call.param("assigned_to_id") != null && !call.param("assigned_to_id").equals(assigned)) continue;
                String status = call.param("status_id");
                if (status != null && !status.equals("*") && !status.equals("open") && !status.equals(GatewayServer.field(i.getAsJsonObject("status"), "id"))) continue;
                list.add(i);
            }
            int offset = call.param("offset") == null ? 0 : Integer.parseInt(call.param("offset"));
            int limit = call.param("limit") == null ? 25 : Integer.parseInt(call.param("limit"));
            JsonObject o = new JsonObject();
            o.add("issues", GatewayServer.array(list.subList(Math.min(offset, list.size()), Math.min(list.size(), offset + limit))));
            o.addProperty("total_count", list.size());
            o.addProperty("offset", offset);
            o.addProperty("limit", limit);
            return s.ok(o);
        });
        s.route("GET", "/api/emc/issues/(\\d+)\\.json", call -> {
            JsonObject i = issue(Integer.parseInt(call.group(1)));
            return i == null ? s.error(404, "no such issue") : issueReply(200, i);
        });
        s.route("POST", "/api/emc/issues\\.json", call -> {
            JsonObject body = call.json().has("issue") ? call.json().getAsJsonObject("issue") : new JsonObject();
            if (GatewayServer.field(body, "subject") == null || GatewayServer.field(body, "subject").trim().isEmpty()) {
                return s.error(422, "Subject cannot be blank");
            }
            JsonObject i = JsonParser.parseString("{\"done_ratio\":0,\"spent_hours\":0.0,\"estimated_hours\":0,\"parent_issue_id\":0,"
                    + "\"custom_fields\":[],\"attachments\":[],\"journals\":[],\"children\":[]}").getAsJsonObject();
            int id = nextId();
            i.addProperty("id", id);
            i.add("author", me(call));
            i.add("status", named("issue_statuses", new JsonPrimitive(1)));
            i.addProperty("created_on", redmineTime());
            String problem = apply(call, i, body, true);
            if (problem != null) return s.error(422, problem);
            JsonObject parent = issue(i.get("parent_issue_id").getAsInt());
            if (parent != null) parent.getAsJsonArray("children").add(id);
            issues.add(i);
            s.emit("issue_create", ids(id), u -> true);
            return issueReply(201, i);
        });
        s.route("PUT", "/api/emc/issues/(\\d+)\\.json", call -> {
            JsonObject i = issue(Integer.parseInt(call.group(1)));
            if (i == null) return s.error(404, "no such issue");
            JsonObject body = call.json().has("issue") ? call.json().getAsJsonObject("issue") : new JsonObject();
            String problem = apply(call, i, body, false);
            if (problem != null) return s.error(422, problem);
            s.emit("issue_update", ids(i.get("id").getAsInt()), u -> true);
            return issueReply(200, i);
        });
        s.route("GET", "/api/emc/custom_fields\\.json", call -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject f : GatewayServer.objects(s.seedArray("custom_fields"))) {
                String type = call.param("customized_type");
                if (type == null || type.equals(GatewayServer.field(f, "customized_type"))) list.add(f);
            }
            JsonObject o = new JsonObject();
            o.add("custom_fields", GatewayServer.array(list));
            return s.ok(o);
        });
        s.route("GET", "/api/emc/groups\\.json", call -> {
            JsonObject o = new JsonObject();
            o.add("groups", s.seedArray("groups"));
            return s.ok(o);
        });
        s.route("POST", "/api/emc/uploads\\.json", call -> {
            String type = call.header("Content-Type");
            JsonObject u = new JsonObject();
            byte[] bytes = call.body;
            u.addProperty("filename", "upload");
            u.addProperty("description", "");
            u.addProperty("content_type", "application/octet-stream");
            if (type != null && type.startsWith("multipart/form-data")) {
                bytes = null;
                for (Part p : Part.parse(call.body, type)) {
                    if (p.filename == null) {
                        u.addProperty(p.name, new String(p.body, StandardCharsets.UTF_8));
                    } else {
                        bytes = p.body;
                        u.addProperty("filename", p.filename);
                        if (p.type != null) u.addProperty("content_type", p.type);
                    }
                }
                if (bytes == null) return s.error(422, "no file part");
            }
            String token = nextId() + "." + UUID.randomUUID().toString().replace("-", "");
            u.addProperty("token", token);
            u.addProperty("size", bytes.length);
            uploads.put(token, u);
            JsonObject info = u.deepCopy();
            info.remove("size");
            JsonObject o = new JsonObject();
            o.add("upload", info);
            return s.json(201, o);
        });
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String name, filename, type;
        byte[] body;

        static List<Part> parse(byte[] body, String contentType) {
            String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            List<Part> parts = new ArrayList<>();
            for (String chunk : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = chunk.indexOf("\r\n\r\n");
                if (split < 0) continue;
                Part p = new Part();
                for (String line : chunk.substring(0, split).split("\r\n")) {
                    String lower = line.toLowerCase(Locale.US);
                    if (lower.startsWith("content-disposition:")) {
                        java.util.regex.Matcher n = java.util.regex.Pattern.compile(" name=\"([^\"]*)\"").matcher(line);
                        if (n.find()) p.name = n.group(1);
                        java.util.regex.Matcher f = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
                        if (f.find()) p.filename = f.group(1);
                    } else if (lower.startsWith("content-type:")) {
                        p.type = line.substring(13).trim();
                    }
                }
                String content = chunk.substring(split + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                p.body = content.getBytes(StandardCharsets.ISO_8859_1);
                parts.add(p);
            }
            return parts;
        }
    }

    // ---- call requests ----

    private JsonObject callRequest(int id) {
        for (JsonObject c : callRequests) if (c.get("id").getAsInt() == id) return c;
        return null;
    }

    private void callRequestRoutes() {
        s.route("POST", "/api/calls/request_queue", call -> {
            JsonObject b = call.json();
            if (!b.has("call_request") || !b.get("call_request").isJsonObject()) return s.error(400, "no call_request");
            JsonObject c = b.getAsJsonObject("call_request").deepCopy();
            c.addProperty("id", nextId());
            c.add("server_id", call.user.get("server_id"));
            c.add("req_party", call.user.get("id"));
            c.addProperty("status", "new");
            if (!c.has("priority")) c.addProperty("priority", 0);
            c.addProperty("created_at", GatewayServer.now());
            callRequests.add(c);
            s.emit("crq_new", c, u -> true);
            JsonObject o = new JsonObject();
            o.add("call_request", c);
            o.addProperty("success", true);
            return s.ok(o);
        });
        s.route("GET", "/api/calls/request_queue", call -> {
            try {
                JsonObject o = new JsonObject();
                o.add("call_requests", GatewayServer.array(GatewayServer.filter(new ArrayList<>(callRequests), call.param("filters"))));
                o.addProperty("success", true);
                return s.ok(o);
            } catch (ParseException e) {
                return s.error(400, "bad filters");
            }
        });
        s.route("POST", "/api/calls/request_queue/(\\d+)/close", call -> {
            JsonObject c = callRequest(Integer.parseInt(call.group(1)));
            if (c == null) return s.error(404, "no such call request");
            c.addProperty("status", "closed");
            c.addProperty("closed_at", GatewayServer.now());
            s.emit("crq_close", c, u -> true);
            return s.status(true, "");
        });
        s.route("POST", "/api/calls/request_queue/(\\d+)/priority", call -> {
            JsonObject c = callRequest(Integer.parseInt(call.group(1)));
            if (c == null) return s.error(404, "no such call request");
            JsonObject b = call.json();
            if (!b.has("priority")) return s.error(400, "no priority");
            c.add("priority", b.get("priority"));
            return s.status(true, "");
        });
    }

    // ---- user action journal ----

    private JsonObject entry(int id) {
        for (JsonObject j : journal) if (j.get("id").getAsInt() == id) return j;
        return null;
    }

    private Reply entries(List<JsonObject> list, Call call) {
        list.sort(Comparator.comparingLong((JsonObject j) -> GatewayServer.millis(GatewayServer.field(j, "created_at"))).reversed());
        JsonObject o = new JsonObject();
        o.add("user_journals", GatewayServer.array(GatewayServer.page(list, call.param("page"), call.param("per_page"))));
        o.addProperty("success", true);
        return s.ok(o);
    }

    private List<JsonObject> unread(Call call) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject j : journal) {
            if (j.get("read_at").isJsonNull() && String.valueOf(call.userId()).equals(GatewayServer.field(j, "to_user"))) list.add(j);
        }
        return list;
    }

    private void journalRoutes() {
        s.route("POST", "/api/userjournal", call -> {
            JsonObject b = call.json();
            JsonObject j = b.has("user_journal") ? b.getAsJsonObject("user_journal").deepCopy() : null;
            if (j == null || GatewayServer.field(j, "type") == null) return s.error(422, "type is missing");
            j.addProperty("id", nextId());
            j.add("server_id", call.user.get("server_id"));
            if (!j.has("from_user")) j.add("from_user", call.user.get("id"));
            j.addProperty("created_at", GatewayServer.now());
            j.add("read_at", com.google.gson.JsonNull.INSTANCE);
            journal.add(j);
            JsonObject o = new JsonObject();
            o.add("user_journal", j);
            o.addProperty("success", true);
            return s.ok(o);
        });
        s.route("DELETE", "/api/userjournal/(\\d+)", call -> {
            JsonObject j = entry(Integer.parseInt(call.group(1)));
            if (j == null) return s.error(404, "no such entry");
            journal.remove(j);
            return s.status(true, "");
        });
        s.route("GET", "/api/userjournal", call -> {
            try {
                return entries(GatewayServer.filter(new ArrayList<>(journal), call.param("filters")), call);
            } catch (ParseException e) {
                return s.error(400, "bad filters");
            }
        });
        s.route("GET", "/api/userjournal/not_ack", call -> {
            try {
                return entries(GatewayServer.filter(unread(call), call.param("filters")), call);
            } catch (ParseException e) {
                return s.error(400, "bad filters");
            }
        });
        s.route("POST", "/actions/userjournal/(\\d+)/ack", call -> {
            JsonObject j = entry(Integer.parseInt(call.group(1)));
            if (j == null) return s.error(404, "no such entry");
            j.addProperty("read_at", GatewayServer.now());
            return s.status(true, "");
        });
        s.route("POST", "/actions/userjournal/ack", call -> {
            try {
                for (JsonObject j : GatewayServer.filter(unread(call), call.param("filters"))) j.addProperty("read_at", GatewayServer.now());
                return s.status(true, "");
            } catch (ParseException e) {
                return s.error(400, "bad filters");
            }
        });
    }

    // ---- updates ----

    /** The versions of an app branch: the names of <data>/updates/<app>/<branch>/<version>.apk, newest first. */
    private List<String> versions(String app, String branch) {
        List<String> list = new ArrayList<>();
        File[] files = new File(s.dataDir, "updates/" + app + "/" + branch).listFiles((d, n) -> n.endsWith(".apk"));
        if (files != null) for (File f : files) list.add(f.getName().substring(0, f.getName().length() - 4));
        list.sort((a, b) -> {
            String[] x = a.split("\\."), y = b.split("\\.");
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
                if (c != 0) return -c;
            }
            return 0;
        });
        return list;
    }

    /** Updates need no sign-in, but a token that is sent must be valid. */
    private boolean badToken(Call call) {
        return call.header("Authorization") != null && call.user == null;
    }

    private void updateRoutes() {
        s.openRoute("GET", "/api/updates/([\\w.-]+)/([\\w.-]+)", call -> {
            if (badToken(call)) return s.error(401, "not signed in");
            List<String> versions = versions(call.group(1), call.group(2));
            if (versions.isEmpty()) return s.error(404, "no versions");
            JsonObject o = new JsonObject();
            o.addProperty("version", versions.get(0));
            o.addProperty("force_install", s.seed.has("force_install") && s.seed.get("force_install").getAsBoolean());
            return s.ok(o);
        });
        s.openRoute("GET", "/actions/updates/([\\w.-]+)/([\\w.-]+)/([\\w.-]+)", call -> {
            if (badToken(call)) return s.error(401, "not signed in");
            if (!versions(call.group(1), call.group(2)).contains(call.group(3))) return s.error(404, "no such version");
            File f = new File(s.dataDir, "updates/" + call.group(1) + "/" + call.group(2) + "/" + call.group(3) + ".apk");
            Reply r = new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
            r.headers.put("File-Name", call.group(1) + "-" + call.group(3) + ".apk");
            return r;
        });
    }
}
