package com.norvivex.flex.features.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.osm.map.user.UsersOverlaysController;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Field;
import java.util.Map;

public class MapJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        // the map tool server (guard tours, waypoints) is used with all three of cad, shared location and guard tours
        return "allow_map=1 allow_cad=1 allow_sl=1 allow_guard_tours=1";
    }

    @Override
    protected String serverFlags() {
        return "allow_map=1 allow_cad=1";
    }

    /** The map tool works for a user the gateway keeps lone worker properties of; the guard tours are alice's. */
    @Override
    protected void gatewayData(File dir) throws Exception {
        replace(new File(dir, "users.json"), "\"name\":\"alice\"", "\"name\":\"alice\",\"lone_worker\":{}");
        replace(new File(dir, "seed.json"), "\"user_id\": 1,", "\"user_id\": " + ALICE + ",");
    }

    private static void replace(File f, String from, String to) throws Exception {
        Path p = f.toPath();
        Files.write(p, new String(Files.readAllBytes(p), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theMapShowsUsersZonesToursAndWaypointsAndMakesWaypoints() throws Exception {
        // the map's tiles come from the own server (a local tile source), so no public tile server is asked
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_local_tile_source", true).commit();
        // bob is signed in on his console (so alice knows him) and his position is at the gateway
        Dispatcher bob = new Dispatcher(ptt.getPort());
        gatewayAsBob("POST", "/api/positions", "{\"position\":{\"lat\":52.515,\"lon\":13.405}}");
        MainDrawerActivity main = mainScreen();
        MapFragment map = (MapFragment) open(main, OsmFeature.class);
        MapView view = map.requireView().findViewById(R.id.mapView);
        assertEquals(org.osmdroid.tileprovider.tilesource.TileSourceFactory.getTileSource(
                com.norvivex.flex.features.osm.map.constants.LocalTileSource.class.getName()), view.getTileProvider().getTileSource());

        await(() -> {
            try {
                return users(view).containsKey(BOB);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });

        map.onOptionsItemSelected(checkable(R.id.action_show_geozones));
        await(() -> count(view, Polygon.class) == 1);
        map.onOptionsItemSelected(checkable(R.id.action_show_guard_tours));
        await(() -> count(view, Polyline.class) > 0);

        // a long press on the map opens the waypoint form at that point
        View frame = map.requireView().findViewById(R.id.frameDialog);
        for (Overlay o : view.getOverlays()) {
            if (o instanceof MapEventsOverlay) {
                long t = SystemClock.uptimeMillis();
                o.onLongPress(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0), view);
            }
        }
        await(() -> frame.getVisibility() == View.VISIBLE);
        ((EditText) frame.findViewById(R.id.name)).setText("Meeting point");
        frame.findViewById(R.id.buttonOk).performClick();
        await(() -> frame.getVisibility() == View.GONE && waypoints().size() == 1);
        assertTrue(waypoints().get(0).getAsJsonObject().get("line").getAsString().contains("Meeting point"));
        bob.close();
    }

    @Test
    public void aWaypointWithoutANameIsNotMade() throws Exception {
        MapFragment map = (MapFragment) open(mainScreen(), OsmFeature.class);
        feature(OsmFeature.class).getMapPresenter().waypointDialogStart();
        idle();
        View frame = map.requireView().findViewById(R.id.frameDialog);
        await(() -> frame.getVisibility() == View.VISIBLE);
        ((EditText) frame.findViewById(R.id.name)).setText("  ");
        frame.findViewById(R.id.buttonOk).performClick();
        Thread.sleep(300);
        idle();
        assertTrue(waypoints().size() == 0 && frame.getVisibility() == View.VISIBLE);
    }

    private static RoboMenuItem checkable(int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setCheckable(true);
        return item;
    }

    private static int count(MapView view, Class<?> type) {
        int n = 0;
        for (Overlay o : view.getOverlays()) {
            if (type.isInstance(o)) {
                n++;
            }
        }
        return n;
    }

    /** The users drawn on the map, by id. */
    private static Map<?, ?> users(MapView view) throws ReflectiveOperationException {
        for (Overlay o : view.getOverlays()) {
            if (o instanceof UsersOverlaysController) {
                Field items = UsersOverlaysController.class.getDeclaredField("userItems");
                items.setAccessible(true);
                return (Map<?, ?>) items.get(o);
            }
        }
        return java.util.Collections.emptyMap();
    }

    private JsonArray waypoints() {
        return JsonParser.parseString(gatewayAsBob("GET", "/api/waypoints", null)).getAsJsonObject().getAsJsonArray("waypoints");
    }
}
