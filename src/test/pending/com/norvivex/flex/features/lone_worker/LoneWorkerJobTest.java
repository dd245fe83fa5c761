package com.norvivex.flex.features.lone_worker;

// PENDING: moves to src/test/java when the app knot compiles (see FeatureJobTest and /work/notes/issue-13.md).
// Not compiled or run yet.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.lone_worker.view.LoneWorkerFragment;
import com.norvivex.flex.features.sensor_check.SensorCheckFeature;
import com.norvivex.flex.features.sensor_check.presenter.TestPresenter;
import com.norvivex.flex.features.sensor_check.view.SensorCheckActivity;
import com.norvivex.flex.features.yellow_alarm.YellowAlarmFeature;
import com.norvivex.flex.loneworker.mvp.presenter.LwpManager;
import com.norvivex.flex.loneworker.mvp.presenter.YellowAlarmPresenter;
import com.norvivex.flex.service.managers.connection.rest.LwpServerConnector;
import com.norvivex.flex.service.managers.connection.rest.helpers.LwpHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

    @Override
    protected void gatewayData(File dir) throws Exception {
        String check = test.getMethodName().startsWith("aSensorCheck") ? "" : ",\"last_sensor_check\":\"" + now() + "\"";
        Files.write(new File(dir, "users.json").toPath(), ("[{\"id\":11,\"server_id\":1,\"password\":\"" + sha1("alice-pw")
                + "\",\"name\":\"alice\",\"roles\":[\"user\"],\"lone_worker\":{\"yellow_alarm_check_time\":60" + check + "}},"
                + "{\"id\":12,\"server_id\":1,\"password\":\"" + sha1("bob-pw")
                + "\",\"name\":\"bob\",\"roles\":[\"user\",\"dispatcher\"]}]").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void protectionTurnsOnWithTheSessionShowsItsSettingsAndTurnsOffAtTheEnd() throws Exception {
        LwpHelper lwp = new LwpHelper();
        await(() -> lwp.connectionState().blockingFirst() == LwpServerConnector.ACTIVE);
        await(() -> lwpRecord().get("active").getAsBoolean());

        MainDrawerActivity main = mainScreen();
        main.handleAction(feature(LoneWorkerFeature.class).getActionLauncher());
        idle();
        Fragment settings = main.getSupportFragmentManager().findFragmentById(com.norvivex.flex.airsys.R.id.frmContent);
        assertTrue(settings instanceof LoneWorkerFragment);
        await(() -> ((androidx.recyclerview.widget.RecyclerView) settings.requireView()
                .findViewById(com.norvivex.flex.R.id.lwpPropertiesList)).getAdapter().getItemCount() > 0);

        lwp.call(LwpManager::stop, e -> {});
        await(() -> !lwpRecord().get("active").getAsBoolean());
    }

    @Test
    public void theYellowAlarmStartsCountsDownAndStopsAtTheGateway() throws Exception {
        await(() -> enabled(YellowAlarmFeature.class));
        YellowAlarmPresenter presenter = new LwpHelper().wt().blockingFirst().getYellowAlarmPresenter();
        presenter.start();
        await(() -> timeLeft() > 0);
        await(() -> presenter.getTimer().blockingFirst() > 0);
        presenter.finish();
        await(() -> timeLeft() == 0);
    }

    @Test
    public void aSensorCheckRunsItsStepsAndSendsTheResultsToTheGateway() throws Exception {
        await(() -> new LwpHelper().connectionState().blockingFirst() == LwpServerConnector.INACTIVE);
        SensorCheckFeature feature = feature(SensorCheckFeature.class);
        feature.getDrawerAction().fire(app);
        SensorCheckActivity screen = Robolectric.buildActivity(SensorCheckActivity.class).setup().get();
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

    private JsonObject lwpRecord() throws Exception {
        return JsonParser.parseString(gatewayAsBob("GET", "/api/lone_workers/1/11", null)).getAsJsonObject()
                .getAsJsonObject("loneWorker");
    }

    private long timeLeft() throws Exception {
        return new LwpHelper().wt().blockingFirst().timeLeftYellow().blockingFirst().getTimeLeft();
    }

    private static String now() {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        return f.format(new java.util.Date());
    }
}
