/*
 * Part of the gateway stand-in (see GatewayServer): the call recorder's API as the app's RecorderApi
 * names it, serving the calls of <data>/recorder/calls.json and their audio files
 * <data>/recorder/audio/<server_id>/<call_id>.<ext>. Every request needs the key of seed.json's
 * "recorder_key" in the Norvivex-Recorder-Key header.
 */
package stubs.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import stubs.gateway.GatewayServer.Call;
import stubs.gateway.GatewayServer.Reply;

class RecorderRoutes {

    private final GatewayServer s;
    private final File dir;

    RecorderRoutes(GatewayServer server) {
        this.s = server;
        this.dir = new File(server.dataDir, "recorder");
    }

    private boolean keyOk(Call call) {
        String key = s.seed.has("recorder_key") ? s.seed.get("recorder_key").getAsString() : "";
        return key.equals(call.header("Norvivex-Recorder-Key"));
    }

    private List<JsonObject> calls() throws IOException {
        File f = new File(dir, "calls.json");
        return f.isFile() ? GatewayServer.objects(JsonParser.parseString(GatewayServer.read(f)).getAsJsonArray()) : new ArrayList<>();
    }

    /** Whether the user sent, received or listened to the call. */
    private static boolean takesPart(JsonObject call, String userId) {
        for (String who : new String[]{"sender", "user"}) {
            if (call.has(who) && call.get(who).isJsonObject() && userId.equals(GatewayServer.field(call.getAsJsonObject(who), "id"))) return true;
        }
        if (call.has("listeners_changes")) {
            for (JsonElement e : call.getAsJsonArray("listeners_changes")) {
                JsonObject u = e.getAsJsonObject().getAsJsonObject("user");
                if (u != null && userId.equals(GatewayServer.field(u, "id"))) return true;
            }
        }
        return false;
    }

    void routes() {
        s.openRoute("GET", "/api/calls", call -> {
            if (!keyOk(call)) return s.error(401, "wrong recorder key");
            String server = call.param("server_id"), user = call.param("user_id"), anyEmergency = call.param("flex_user_id");
            String time = call.param("time");
            long from = time != null && time.startsWith(">=") ? GatewayServer.millis(time.substring(2)) : 0;
            JsonArray list = new JsonArray();
            for (JsonObject c : calls()) {
                if (server != null && !server.equals(GatewayServer.field(c, "server_id"))) continue;
                if (user != null && !takesPart(c, user)) continue;
                boolean emergency = c.has("emergency") && c.get("emergency").getAsBoolean();
                if (anyEmergency != null && !emergency && !takesPart(c, anyEmergency)) continue;
                if (GatewayServer.millis(GatewayServer.field(c, "begin")) < from) continue;
                list.add(c);
            }
            JsonObject o = new JsonObject();
            o.add("calls", list);
            o.addProperty("limit", list.size());
            o.addProperty("offset", 0);
            o.addProperty("total_count", list.size());
            return s.ok(o);
        });
        s.openRoute("GET", "/api(2?)/calls/(\\d+)/(\\d+)/audio", call -> {
            if (!keyOk(call)) return s.error(401, "wrong recorder key");
            JsonObject found = null;
            for (JsonObject c : calls()) {
                if (call.group(2).equals(GatewayServer.field(c, "server_id")) && call.group(3).equals(GatewayServer.field(c, "call_id"))) found = c;
            }
            if (found == null) return s.error(404, "no such call");
            boolean emergency = found.has("emergency") && found.get("emergency").getAsBoolean();
            if (!emergency && !takesPart(found, String.valueOf(call.param("user_id")))) return s.error(403, "not a call of this user");
            File[] audio = new File(dir, "audio/" + call.group(2)).listFiles((d, n) -> n.startsWith(call.group(3) + "."));
            if (audio == null || audio.length == 0) return s.error(404, "no audio for this call");
            return new Reply(200, "application/octet-stream", Files.readAllBytes(audio[0].toPath()));
        });
    }
}
