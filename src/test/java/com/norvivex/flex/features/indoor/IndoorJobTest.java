package com.norvivex.flex.features.indoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvivex.connectiongateway.retrofit.beans.IndoorPosition;
import com.norvivex.flex.Settings;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.indoor.common_entities.InResult;
import com.norvivex.flex.features.indoor.presentation.DrawMarker;
import com.norvivex.flex.features.indoor.presentation.ui_blocks.MapView;
import com.norvivex.flex.features.indoor.presentation.view_navigation.UserDeepFragment;
import com.norvivex.flex.features.indoor.presentation.view_navigation.UserFragment;
import com.norvivex.flex.features.indoor.presentation.view_navigation.UserPresenter;
import com.norvivex.flex.features.indoor.presentation.view_training.TrainFragment;
import com.prisaza.dm.android.mapsdk.Annotation;
import com.prisaza.dm.android.mapsdk.AnnotationHolderLayout;
import com.prisaza.dm.android.mapsdk.jni.NativeAPI;
import com.prisaza.dm.android.mapsdk.jni.NativeAPIProvider;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.altbeacon.beacon.BeaconLocalBroadcastProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.ScanJob;
import org.altbeacon.beacon.service.ScanJobScheduler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Indoor jobs as alice (user 11) with bob (12) driven as a plain gateway client: bob's resolved position
 * reaches alice as an indoor_position event; levels, locations, the deep map package and the training
 * data go through the gateway stand-in. Alice's phone hears one WiFi access point, or in the training and
 * own-position jobs iBeacons (Bluetooth LE, ranged by the AltBeacon library's scan job).
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorJobTest extends FeatureJobTest {
    @Override
    protected String aliceFlags() {
        return "allow_ih=1 allow_isl=1";
    }

    /** two iBeacons of the layout ScannerIBeacons ranges (UUID, major 1, minor 1 and 2) */
    private static final String IB1 = "2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6-1-1", IB2 = "2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6-1-2";

    /** the beacon codes that alice's app measures */
    private final Set<String> measured = ConcurrentHashMap.newKeySet();
    private JobService scanJob;
    private JobParameters scanJobParameters;

    /** the training and own-position jobs scan Bluetooth (il_mode 2), the colleague jobs WiFi (1) */
    private boolean beacons() {
        return !test.getMethodName().contains("Colleague");
    }

    @Override
    protected String serverFlags() {
        return "il_active=1 il_mode=" + (beacons() ? 2 : 1) + " il_share_interval=1000";
    }

    /** The 3-D map and the iBeacon mode are chosen before sign-in (the settings screen lets them change only while disconnected). */
    @Override
    protected void gatewayData(File dir) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_indoor_deepmap", test.getMethodName().contains("DeepMap"))
                .putString(Settings.PREF_BT_INDOOR_MODE, beacons() ? app.getString(com.norvivex.flex.R.string.bt_ibeacons) : "").commit();
        // a phone with Bluetooth LE switched on, whose app starts in a new process (the library keeps its managers in static fields)
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        for (Class<?> c : Arrays.asList(BeaconManager.class, ScanJobScheduler.class, BeaconLocalBroadcastProcessor.class)) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Runs the library's scan job that the app's ranging scheduled, as JobScheduler does (stopping one still running). */
    private void runScanJob() {
        stopScanJob();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getAllPendingJobs().stream().filter(j -> j.getService().getClassName().equals(ScanJob.class.getName()) && !j.isPeriodic()).findFirst().get();
        scanJob = Robolectric.buildService(ScanJob.class).create().get();
        scanJobParameters = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
        scanJob.onStartJob(scanJobParameters);
    }

    @Before
    public void measure() {
        feature(IndoorFeature.class).signalSniffer.getBeaconsObservable().filter(InResult::isSuccess)
                .subscribe(r -> measured.addAll(r.getData().getBeacons().keySet()));
    }

    @After
    public void stopScanJob() {
        if (scanJob != null) scanJob.onStopJob(scanJobParameters);
        scanJob = null;
    }

    /** a Bluetooth LE advertisement (flags, then the given AD structures) as the phone's scanner reports it */
    private static android.bluetooth.le.ScanResult advertisement(String address, int rssi, String structures) {
        String hex = "020106" + structures;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new android.bluetooth.le.ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), rssi, 0);
    }

    /**
     * Like await, while alice's phone hears the two iBeacons and an Eddystone-UID beacon (another layout) every 100 ms of
     * the main looper's clock, through the scans the library runs.
     */
    private static void awaitHearing(BooleanSupplier done) throws InterruptedException {
        // iBeacon: Apple's manufacturer data (0x004c), 0x0215, UUID, major, minor, power; Eddystone-UID: the 0xfeaa
        // service and its data (UID frame, power, namespace, instance, reserved)
        String ibeacon = "1aff4c0002152f234454cf6d4a0fadf2f4911ba9ffa60001";
        List<android.bluetooth.le.ScanResult> around = Arrays.asList(advertisement("00:11:22:33:44:01", -60, ibeacon + "0001c5"),
                advertisement("00:11:22:33:44:02", -70, ibeacon + "0002c5"),
                advertisement("00:11:22:33:44:03", -65, "0303aafe1716aafe00ee000102030405060708090102030405060000"));
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (ScanCallback c : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
                for (android.bluetooth.le.ScanResult r : around) c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
            return done.getAsBoolean();
        });
    }

    /** bob trains a point of the level with what he hears there */
    private void bobTrains(int level, double x, double y, String beacon) {
        gatewayAsBob("POST", "/api/indoor/pos_bcn_measures", "{\"pos_bcn_measures\":[{\"level_id\":" + level
                + ",\"pixel_coordinates\":{\"x\":" + x + ",\"y\":" + y + "},\"beacon_reports\":[{\"beacon_code\":\"" + beacon + "\",\"signal\":-60}]}]}");
    }

    /** Like await, while bob's phone has the gateway resolve what it hears twice a second (alice sees the reports made after she listens). */
    private void awaitWhileBobHears(String beacon, BooleanSupplier done) throws InterruptedException {
        long[] next = {0};
        await(() -> {
            if (System.currentTimeMillis() >= next[0]) {
                next[0] = System.currentTimeMillis() + 500;
                gatewayAsBob("POST", "/actions/indoor/localisation/resolve_position", "{\"beacons\":{\"" + beacon + "\":-61}}");
            }
            return done.getAsBoolean();
        });
    }

    /** Like await, while the main looper's clock runs on (the 3-D map draws a frame every 16 ms). */
    private static void awaitFrames(BooleanSupplier done) throws InterruptedException {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return done.getAsBoolean();
        });
    }

    /** what the floor plan draws (the markers the presenter hands it) */
    @SuppressWarnings("unchecked")
    private static List<DrawMarker> markers(MapView plan) {
        try {
            Field f = MapView.class.getDeclaredField("mDrawList");
            f.setAccessible(true);
            return new ArrayList<>((List<DrawMarker>) f.get(plan));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void showsColleaguePositionOnFloorPlanAndSwitchesLevel() throws Exception {
        // bob is on the PTT server, so alice's app knows him
        Dispatcher bob = new Dispatcher(ptt.getPort());
        await(() -> feature(IndoorFeature.class).getUserManager().getUser(BOB) != null);
        MainDrawerActivity main = mainScreen();
        open(main, IndoorFeature.class);
        await(() -> main.getSupportFragmentManager().findFragmentByTag("INDOOR_USER_FRAGMENT") instanceof UserFragment);
        Fragment user = main.getSupportFragmentManager().findFragmentByTag("INDOOR_USER_FRAGMENT");
        MapView plan = user.requireView().findViewById(com.norvivex.flex.R.id.indoorMapView);
        UserPresenter presenter = feature(IndoorFeature.class).userPresenter;
        // the last level of the list opens first: the first floor
        await(() -> presenter.getMSelectedLevelId().getLevelId() == 11);
        bobTrains(11, 120, 80, "b-1");
        awaitWhileBobHears("b-1", () -> markers(plan).stream().anyMatch(m -> "bob".equals(m.getUserName()) && m.getLevelId() == 11 && m.x == 120));
        // on the ground floor's plan bob, upstairs, is not drawn
        presenter.onLevelUserSelected(10);
        await(() -> presenter.getMSelectedLevelId().getLevelId() == 10 && markers(plan).isEmpty());
        // until he comes down
        bobTrains(10, 300, 200, "b-2");
        awaitWhileBobHears("b-2", () -> markers(plan).stream().anyMatch(m -> "bob".equals(m.getUserName()) && m.getLevelId() == 10 && m.x == 300));
        bob.close();
    }

    /** a trained point of the ground floor at display metres (x, y) of the deep map (GPS coordinates about its origin) */
    private void trainAt(double x, double y, String beacon, int signal) throws Exception {
        double lon = 13.405 + x / (111320.0 * Math.cos(Math.toRadians(52.52))), lat = 52.52 + y / 111320.0;
        gatewayAsBob("POST", "/api/indoor/pos_bcn_measures", "{\"pos_bcn_measures\":[{\"level_id\":10,\"gps_coordinates\":{\"lat\":" + lat
                + ",\"lon\":" + lon + "},\"beacon_reports\":[{\"beacon_code\":\"" + beacon + "\",\"signal\":" + signal + "}]}]}");
    }

    @Test
    public void routesToColleagueOnDeepMap() throws Exception {
        Dispatcher bob = new Dispatcher(ptt.getPort());
        // alice's phone hears one access point, trained at the corridor's start (0, 0); bob is at its end (20, 10)
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult ap = new ScanResult();
        ap.BSSID = "aa:bb:cc:dd:ee:01";
        ap.level = -55;
        shadowOf(wifi).setScanResults(Arrays.asList(ap));
        trainAt(0, 0, "AA:BB:CC:DD:EE:01", -55);
        trainAt(20, 10, "b-1", -60);
        MainDrawerActivity main = mainScreen();
        open(main, IndoorFeature.class);
        await(() -> main.getSupportFragmentManager().findFragmentByTag("INDOOR_USER_FRAGMENT") instanceof UserDeepFragment);
        UserDeepFragment deep = (UserDeepFragment) main.getSupportFragmentManager().findFragmentByTag("INDOOR_USER_FRAGMENT");
        NativeAPI engine = NativeAPIProvider.getInstance();
        awaitFrames(() -> engine.loaded && deep.getIndoorMapView() != null);
        gatewayAsBob("OPTIONS", "/actions/indoor?coordinate_format=GpsFormat", null);
        awaitWhileBobHears("b-1", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return deep.getUserAnnotations().size() == 2;
        });
        Annotation own = annotation(deep, "alice"), colleague = annotation(deep, "bob");
        // tapping one's own marker never routes
        own.listener.onAnnotationClick(own);
        own.listener.onAnnotationClick(own);
        // the first tap on bob asks to confirm, the second routes
        colleague.listener.onAnnotationClick(colleague);
        awaitFrames(() -> true);
        assertTrue(engine.features.values().stream().noneMatch(f -> "routing.line".equals(f.getFeatureType())));
        colleague.listener.onAnnotationClick(colleague);
        awaitFrames(() -> engine.features.values().stream().anyMatch(f -> "routing.line".equals(f.getFeatureType())));
        NativeAPI.Feature line = engine.features.values().stream().filter(f -> "routing.line".equals(f.getFeatureType())).findFirst().get();
        // the route follows the corridor's corner (20, 0)
        boolean corner = false;
        for (int i = 0; i + 2 < line.points.length; i += 3) corner |= Math.abs(line.points[i] - 20) < 0.5 && Math.abs(line.points[i + 1]) < 0.5;
        assertTrue(Arrays.toString(line.points), corner);
        bob.close();
    }

    @Test
    public void twoAnnotationsAddedTogetherToAnEmptyHolderAreLaidOut() throws Exception {
        MainDrawerActivity main = mainScreen();
        // a deep map without its data projects the map coordinates as they are (pixels of the holder)
        com.prisaza.dm.android.mapsdk.MapView map = new com.prisaza.dm.android.mapsdk.MapView(main);
        AnnotationHolderLayout holder = new AnnotationHolderLayout(main);
        main.addContentView(holder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        awaitFrames(() -> holder.getWidth() > 0);
        Annotation first = new Annotation(50, 50, 0), second = new Annotation(100, 100, 0);
        holder.addAnnotations(Arrays.asList(first, second), map);
        awaitFrames(() -> first.view.getWidth() > 0 && second.view.getWidth() > 0);
    }

    private static Annotation annotation(UserDeepFragment deep, String user) {
        return deep.getUserAnnotations().stream().filter(a -> user.equals(a.getAnnotation().title)).findFirst().get().getAnnotation();
    }

    @Test
    public void collectsTrainingMeasurementsAndSendsThem() throws Exception {
        runScanJob();
        MainDrawerActivity main = mainScreen();
        open(main, IndoorFeature.class);
        // training starts on the level the user view opened (the last of the list)
        await(() -> feature(IndoorFeature.class).userPresenter.getMSelectedLevelId().getLevelId() == 11);
        feature(IndoorFeature.class).changeViewCase.showTrainFragment();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("INDOOR_TRAIN_FRAGMENT") instanceof TrainFragment);
        IndoorFeature indoor = feature(IndoorFeature.class);
        TrainFragment train = (TrainFragment) main.getSupportFragmentManager().findFragmentByTag("INDOOR_TRAIN_FRAGMENT");
        TextView counter = train.requireView().findViewById(com.norvivex.flex.R.id.indoorTrainPointsCounter);
        Button action = train.getDropList().getLabelBtn();
        // no point selected yet: nothing to collect or send
        await(() -> action.getVisibility() != View.VISIBLE && counter.getVisibility() != View.VISIBLE);
        indoor.trainPresenter.onMapTap(100f, 100f);
        action.performClick();
        awaitHearing(() -> action.isEnabled() && action.getVisibility() == View.VISIBLE && measured.size() == 2);
        assertEquals(app.getString(com.norvivex.flex.R.string.indoor_training_btn_collected), action.getText().toString());
        // the two iBeacons are measured, the Eddystone beacon is not
        assertEquals(new HashSet<>(Arrays.asList(IB1, IB2)), measured);
        action.performClick();
        action.performClick();
        await(() -> {
            try {
                return gatewayAsBob("GET", "/api/indoor/pos_bcn_measures/collected_positions/11", null).contains("pixel_coordinates");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void resolvesOwnPositionThroughTheGateway() throws Exception {
        IndoorFeature indoor = feature(IndoorFeature.class);
        runScanJob();
        // nothing trained: the gateway answers "not trained" and the app stops asking
        awaitHearing(() -> ShadowLog.getLogsForTag("IndoorLog").stream().anyMatch(l -> l.msg.contains("not trained")));
        assertFalse(indoor.userLocatingCase.getLastKnownOwnPosition().isSuccess());
        // once bob has trained the spot, a new start of scanning (which schedules a new scan job) finds alice there
        bobTrains(10, 5, 5, IB1);
        indoor.restartScan();
        runScanJob();
        awaitHearing(() -> indoor.userLocatingCase.getLastKnownOwnPosition().isSuccess());
        IndoorPosition.Content own = indoor.userLocatingCase.getLastKnownOwnPosition().getData().getIndoorPosition();
        assertEquals(Arrays.asList(ALICE, 10, 5.0), Arrays.asList(own.getUserId(), own.getLevelId(), own.getPixelCoordinates().getX()));
        assertEquals(new HashSet<>(Arrays.asList(IB1, IB2)), measured);
    }
}
