package com.norvivex.flex.features.remotevideo.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The external streaming app is started and stopped by its control broadcast, sent to that app only. */
@RunWith(RobolectricTestRunner.class)
public class StreamerImplTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private List<Intent> controls() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        sent.removeIf(i -> !StreamerImpl.WEBCAM_INTENT_ACTION.equals(i.getAction()));
        return sent;
    }

    @Test
    public void startAndStopReachTheInstalledStreamingApp() {
        install("com.pas.webcam.pro");
        StreamerImpl streamer = new StreamerImpl(app);

        streamer.start();
        streamer.stop();

        List<Intent> sent = controls();
        assertEquals(2, sent.size());
        assertEquals("start", sent.get(0).getStringExtra("action"));
        assertEquals("stop", sent.get(1).getStringExtra("action"));
        assertEquals("com.pas.webcam.pro", sent.get(0).getPackage());
        assertEquals("com.pas.webcam.pro", sent.get(1).getPackage());
    }

    @Test
    public void withoutTheStreamingAppNothingIsBroadcast() {
        StreamerImpl streamer = new StreamerImpl(app);
        install("com.pas.webcam"); // installed after the streamer looked: it stays unknown to it

        streamer.start();
        streamer.stop();

        assertTrue(controls().isEmpty());
    }
}
