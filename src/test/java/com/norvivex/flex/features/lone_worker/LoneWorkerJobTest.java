package com.norvivex.flex.features.lone_worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.lone_worker.view.LoneWorkerFragment;
import com.norvivex.flex.features.sensor_check.SensorCheckFeature;
import com.norvivex.flex.features.sensor_check.presenter.TestPresenter;
import com.norvivex.flex.features.sensor_check.view.SensorCheckActivity;
import com.norvivex.flex.features.yellow_alarm.YellowAlarmFeature;
import com.norvivex.flex.features.yellow_alarm.YellowAlarmFragment;
import com.norvivex.flex.loneworker.mvp.presenter.LwpManager;
import com.norvivex.flex.service.managers.connection.rest.LwpServerConnector;
import com.norvivex.flex.service.hardware.sonim.SonimHardwareReceiver;
import com.norvivex.flex.service.managers.connection.rest.helpers.LwpHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * alice is a lone worker (server flag allow_lwp, user flag allow_lone_worker) whose gateway record says
 * protection is enabled; whether her last sensor check is valid decides if it becomes active.
 */
public class LoneWorkerJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "allow_lone_worker=1 allow_em=1";
    }

    @Override
    protected String serverFlags() {
        return "allow_lwp=1";
    }

    /** the phone's accelerometer, there before the lone-worker engine builds its detectors */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Rule
    public ExternalResource phone = new ExternalResource() {
        @Override
        protected void before() {
            shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                    .addSensor(accelerometer);
        }
    };

    @Override
    protected void gatewayData(File dir) throws Exception {
        String check = test.getMethodName().startsWith("aSensorCheck") ? "" : ",\"last_sensor_check\":\"" + now() + "\"";
        if (test.getMethodName().startsWith("aFall")) {
            check += ",\"fall_detection_enabled\":true,\"warning_timer\":1";
        }
        Files.write(new File(dir, "users.json").toPath(), ("[{\"id\":11,\"server_id\":1,\"password\":\"" + sha1("alice-pw")
                + "\",\"name\":\"alice\",\"roles\":[\"user\"],\"lone_worker\":{\"yellow_alarm_check_time\":60" + check + "}},"
                + "{\"id\":12,\"server_id\":1,\"password\":\"" + sha1("bob-pw")
                + "\",\"name\":\"bob\",\"roles\":[\"user\",\"dispatcher\"]}]").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void protectionTurnsOnWithTheSessionShowsItsSettingsAndTurnsOffAtTheEnd() throws Exception {
        LwpHelper lwp = new LwpHelper();
        AtomicInteger status = new AtomicInteger();
        lwp.connectionState().subscribe(status::set);
        await(() -> status.get() == LwpServerConnector.ACTIVE);
        await(() -> lwpRecord().get("active").getAsBoolean());

        MainDrawerActivity main = mainScreen();
        main.handleAction(feature(LoneWorkerFeature.class).getActionLauncher());
        await(() -> content(main) instanceof LoneWorkerFragment);
        await(() -> ((RecyclerView) content(main).requireView().findViewById(com.norvivex.flex.R.id.lwpPropertiesList))
                .getAdapter().getItemCount() > 0);

        lwp.call(LwpManager::stop, e -> {});
        await(() -> !lwpRecord().get("active").getAsBoolean());
    }

    @Test
    public void theYellowAlarmStartsCountsDownAndStopsAtTheGateway() throws Exception {
        await(() -> enabled(YellowAlarmFeature.class));
        MainDrawerActivity main = mainScreen();
        View screen = open(main, YellowAlarmFeature.class).requireView();
        ViewFlipper flipper = screen.findViewById(com.norvivex.flex.R.id.yellow_flipper);
        TextView timer = screen.findViewById(com.norvivex.flex.R.id.yellow_timer_text);
        // the start button is bound once the lone-worker engine is there
        await(() -> screen.findViewById(com.norvivex.flex.R.id.yellow_start_container).hasOnClickListeners());

        screen.findViewById(com.norvivex.flex.R.id.yellow_start_container).performClick();
        // the gateway's time left (60 s) counts down on the screen
        await(() -> flipper.getDisplayedChild() == 1 && timer.getText().toString().matches("0:00:[0-5][0-9]"));

        screen.findViewById(com.norvivex.flex.R.id.yellow_stop_button).performClick();
        await(() -> flipper.getDisplayedChild() == 0);
    }

    @Test
    public void holdingTheYellowKeyStartsTheAlarmAndOpensItsCountdown() throws Exception {
        await(() -> enabled(YellowAlarmFeature.class));
        AtomicInteger status = new AtomicInteger();
        new LwpHelper().connectionState().subscribe(status::set);
        await(() -> status.get() == LwpServerConnector.ACTIVE);

        // the Sonim yellow key held past its long-press time
        app.sendBroadcast(new Intent(SonimHardwareReceiver.ACTION_SONIM_YELLOW_DOWN));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && MainDrawerActivity.class.getName().equals(started[0].getComponent().getClassName()));

        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class, started[0]).setup().get();
        await(() -> content(main) instanceof YellowAlarmFragment);
        ViewFlipper flipper = content(main).requireView().findViewById(com.norvivex.flex.R.id.yellow_flipper);
        // the gateway's alarm is running: the screen shows its countdown
        await(() -> flipper.getDisplayedChild() == 1);
    }

    @Test
    public void aFallSeenByTheAccelerometerBecomesAnEmergencyWhenNobodyAnswers() throws Exception {
        await(() -> lwpRecord().get("active").getAsBoolean());
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // the engine's detectors listen once protection is active
        await(() -> !shadowOf(sensors).getListeners().isEmpty());
        // a hard knock: 3.5 g, past the gateway's fall threshold (3 g over gravity is 39.2 m/s2)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, 0f, 44f}).setTimestamp(System.nanoTime()).build());
        // the one-second countdown runs out unanswered
        await(() -> emergencies().contains("\"type\":\"fall\""));
    }

    @Test
    public void aSensorCheckRunsItsStepsAndSendsTheResultsToTheGateway() throws Exception {
        AtomicInteger status = new AtomicInteger();
        new LwpHelper().connectionState().subscribe(status::set);
        await(() -> status.get() == LwpServerConnector.INACTIVE);
        SensorCheckFeature feature = feature(SensorCheckFeature.class);
        feature.getDrawerAction().fire(app);
        Intent started;
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (!SensorCheckActivity.class.getName().equals(started.getComponent().getClassName()));
        SensorCheckActivity screen = Robolectric.buildActivity(SensorCheckActivity.class, started).setup().get();
        TestPresenter presenter = feature.getTestPresenter();
        await(() -> screen.currentState == TestPresenter.FRAGMENT_TEST);
        // every step skipped: the check fails, and the gateway records that it was run
        for (int i = 0; i < 12 && screen.currentState != TestPresenter.FRAGMENT_RESULT; i++) {
            presenter.onNextClick();
            idle();
        }
        await(() -> screen.currentState == TestPresenter.FRAGMENT_RESULT);
        await(() -> lwpRecord().has("last_sensor_check"));
        assertTrue(lwpRecord().get("sensor_check_error").getAsString().length() > 0);
        TextView title = screen.findViewById(com.norvivex.flex.R.id.main_text);
        assertEquals(app.getString(com.norvivex.flex.R.string.dialog_sensor_check_title), title.getText().toString());
    }

    private JsonObject lwpRecord() {
        return JsonParser.parseString(gatewayAsBob("GET", "/api/lone_workers/11/1", null)).getAsJsonObject()
                .getAsJsonObject("loneWorker");
    }

    private String emergencies() {
        return gatewayAsBob("GET", "/api/emergency", null);
    }

    private static String now() {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        return f.format(new java.util.Date());
    }
}
