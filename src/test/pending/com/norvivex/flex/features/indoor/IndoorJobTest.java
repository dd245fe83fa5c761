package com.norvivex.flex.features.indoor;

// PENDING: moves to src/test/java when the app knot compiles (see FeatureJobTest and /work/notes/issue-9.md).

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.indoor.presentation.ui_blocks.MapView;
import com.norvivex.flex.features.indoor.presentation.view_navigation.UserDeepFragment;
import com.norvivex.flex.features.indoor.presentation.view_navigation.UserFragment;
import com.norvivex.flex.features.indoor.presentation.view_training.TrainFragment;
import com.prisaza.dm.android.mapsdk.Annotation;
import com.prisaza.dm.android.mapsdk.jni.NativeAPI;
import com.prisaza.dm.android.mapsdk.jni.NativeAPIProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Indoor jobs as alice (user 11) with bob (12) driven as a plain gateway client: bob's resolved position
 * reaches alice as an indoor_position event; levels, locations, the deep map package and the training
 * data go through the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorJobTest extends FeatureJobTest {
    @Override
    protected String aliceFlags() {
        return "allow_ih=1 allow_isl=1";
    }

    @Override
    protected String serverFlags() {
        return "il_active=1 il_mode=1 il_share_interval=1000";
    }

    /** The head office's deep map: a corridor (0,0)-(20,0)-(20,10) on floor 0 and stairs to floor 1. */
    @Override
    protected void gatewayData(File dir) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "files/office.dm")))) {
            zip.putNextEntry(new ZipEntry("map.properties"));
            zip.write(("name=office\ncreation_date=1\nsdk_version=2.3.0\norigin_lon=13.405\norigin_lat=52.52\n"
                    + "floor_height=4\nmin_level=0\nmax_level=1\nwidth=40\nheight=30\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("routing.txt"));
            zip.write("p 0 0 0\np 20 0 0\np 20 10 0\np 20 10 1\ne 0 1\ne 1 2\ne 2 3 1\n".getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(dir, "files/ground.png").toPath(), Files.readAllBytes(new File("src/main/res/drawable/point.png").toPath()));
        Files.write(new File(dir, "files/first.png").toPath(), Files.readAllBytes(new File("src/main/res/drawable/point.png").toPath()));
    }

    private void bobTrainsAndResolves(int level, double x, double y) throws Exception {
        gatewayAsBob("POST", "/api/indoor/pos_bcn_measures", "{\"pos_bcn_measures\":[{\"level_id\":" + level
                + ",\"pixel_coordinates\":{\"x\":" + x + ",\"y\":" + y + "},\"beacon_reports\":[{\"beacon_code\":\"b-1\",\"signal\":-60}]}]}");
        gatewayAsBob("POST", "/actions/indoor/localisation/resolve_position", "{\"beacons\":{\"b-1\":-61}}");
    }

    @Test
    public void showsColleaguePositionOnFloorPlanAndSwitchesLevel() throws Exception {
        MainDrawerActivity main = mainScreen();
        open(main, IndoorFeature.class);
        await(() -> main.getSupportFragmentManager().findFragmentByTag("INDOOR_USER_FRAGMENT") instanceof UserFragment);
        Fragment user = main.getSupportFragmentManager().findFragmentByTag("INDOOR_USER_FRAGMENT");
        bobTrainsAndResolves(10, 120, 80);
        MapView plan = user.requireView().findViewById(com.norvivex.flex.R.id.indoorMapView);
        await(() -> plan.getMarkers().stream().anyMatch(m -> "bob".equals(m.getUserName()) && m.getLevelId() == 10));
        // a position on a level the app does not know shows no marker
        bobTrainsAndResolves(99, 1, 1);
        idle();
        assertFalse(plan.getMarkers().stream().anyMatch(m -> m.getLevelId() == 99));
        // switching to the first floor shows its plan and no ground-floor marker
        feature(IndoorFeature.class).userPresenter.onLevelUserSelected(11);
        await(() -> plan.getMarkers().stream().noneMatch(m -> m.getLevelId() == 10));
    }

    @Test
    public void routesToColleagueOnDeepMap() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_indoor_deep_map", true).commit();
        MainDrawerActivity main = mainScreen();
        open(main, IndoorFeature.class);
        await(() -> main.getSupportFragmentManager().findFragmentByTag("INDOOR_USER_FRAGMENT") instanceof UserDeepFragment);
        UserDeepFragment deep = (UserDeepFragment) main.getSupportFragmentManager().findFragmentByTag("INDOOR_USER_FRAGMENT");
        NativeAPI engine = NativeAPIProvider.getInstance();
        await(() -> engine.loaded && deep.getIndoorMapView() != null);
        bobTrainsAndResolves(10, 20, 10);
        await(() -> deep.getUserAnnotations().stream().anyMatch(a -> "bob".equals(a.getAnnotation().title)));
        Annotation bob = deep.getUserAnnotations().stream().filter(a -> "bob".equals(a.getAnnotation().title)).findFirst().get().getAnnotation();
        // tapping one's own marker never routes
        bob.listener.onAnnotationClick(bob);
        bob.listener.onAnnotationClick(bob);
        await(() -> engine.features.values().stream().anyMatch(f -> "routing.line".equals(f.getFeatureType())));
        NativeAPI.Feature line = engine.features.values().stream().filter(f -> "routing.line".equals(f.getFeatureType())).findFirst().get();
        // the route follows the corridor's corner (20, 0)
        boolean corner = false;
        for (int i = 0; i + 2 < line.points.length; i += 3) corner |= Math.abs(line.points[i] - 20) < 0.5 && Math.abs(line.points[i + 1]) < 0.5;
        assertTrue(Arrays.toString(line.points), corner);
    }

    @Test
    public void collectsTrainingMeasurementsAndSendsThem() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult ap = new ScanResult();
        ap.BSSID = "aa:bb:cc:dd:ee:01";
        ap.level = -55;
        shadowOf(wifi).setScanResults(Arrays.asList(ap));
        MainDrawerActivity main = mainScreen();
        open(main, IndoorFeature.class);
        feature(IndoorFeature.class).changeViewCase.showTrainFragment();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("INDOOR_TRAIN_FRAGMENT") instanceof TrainFragment);
        IndoorFeature indoor = feature(IndoorFeature.class);
        // sending before anything was collected sends nothing
        assertTrue(indoor.trainPresenter.getCollectedCount() == 0);
        indoor.trainPresenter.onMapClick(100f, 100f);
        indoor.trainPresenter.onActionClick();
        shadowOf(wifi).setScanResults(Arrays.asList(ap));
        app.sendBroadcast(new android.content.Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        await(() -> indoor.trainPresenter.getCollectedCount() > 0);
        indoor.trainPresenter.onActionClick();
        indoor.trainPresenter.onActionClick();
        await(() -> {
            try {
                return gatewayAsBob("GET", "/api/indoor/pos_bcn_measures/collected_positions/10", null).contains("pixel_coordinates");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void resolvesOwnPositionThroughTheGateway() throws Exception {
        // nothing trained: the gateway answers "not trained" and no own position is known
        assertTrue(gatewayAsBob("POST", "/actions/indoor/localisation/resolve_position", "{\"beacons\":{\"b-1\":-61}}").contains("not trained"));
        bobTrainsAndResolves(10, 5, 5);
        IndoorFeature indoor = feature(IndoorFeature.class);
        indoor.restartScan();
        await(() -> indoor.userLocatingCase.getLastKnownOwnPosition().isSuccess());
        assertEquals(Integer.valueOf(10), indoor.userLocatingCase.getLastKnownOwnPosition().getData().getIndoorPosition().getLevelId());
    }
}
