package com.norvivex.flex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.PermissionsActivity;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.utils.TrafficRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAboutScreenShowsTheProductAndClosesOnATap() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(app.getString(R.string.company_application_smart),
                ((TextView) about.findViewById(R.id.labelApplication)).getText().toString());
        about.findViewById(R.id.about_root_container).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void theTrafficScreenShowsWhatTheRecorderCounted() {
        TrafficRecorder recorder = ServiceManagers.getTrafficRecorder();
        recorder.record(TrafficRecorder.SOURCE_FLEX, 2048, true, "voice");
        TrafficDetailsActivity traffic = Robolectric.buildActivity(TrafficDetailsActivity.class).setup().get();
        assertEquals(recorder.lengthToString(recorder.getSentBy(0)),
                ((TextView) traffic.findViewById(R.id.flex_up_tv)).getText().toString());
    }

    @Test
    public void thePermissionScreenAsksForWhatIsMissingAndFinishesOnceGranted() {
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        assertFalse(screen.isFinishing());
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertTrue(screen.isFinishing());
        assertEquals(null, PermissionsActivity.Companion.checkPermissions(app));
    }
}
