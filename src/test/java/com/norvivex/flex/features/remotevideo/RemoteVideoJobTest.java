package com.norvivex.flex.features.remotevideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.norvivex.flex.features.ptv_norvivex.MediaPeer;
import com.norvivex.flex.features.remotevideo.streaming.StreamerImpl;
import com.norvivex.flex.service.LoggedInAppTest;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Remote video (user value allow_rv): while alice's feature is enabled the external webcam-streaming app on her
 * device streams; it is started and stopped by its control broadcast.
 */
public class RemoteVideoJobTest extends LoggedInAppTest {

    @Override
    protected File usersFile() throws Exception {
        // the device has the streaming app
        PackageInfo webcam = new PackageInfo();
        webcam.packageName = "com.pas.webcam";
        webcam.applicationInfo = new ApplicationInfo();
        webcam.applicationInfo.packageName = "com.pas.webcam";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(webcam);
        return MediaPeer.usersFile(Files.createTempDirectory("rv").toFile(), "@server allow_individual_calls=1",
                "allow_rv=1", "", "");
    }

    private List<String> controls() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> StreamerImpl.WEBCAM_INTENT_ACTION.equals(i.getAction()) && "com.pas.webcam".equals(i.getPackage()))
                .map(i -> i.getStringExtra("action")).collect(Collectors.toList());
    }

    @Test
    public void theStreamingAppStreamsWhileRemoteVideoIsEnabled() throws Exception {
        await(() -> ServiceManagers.get(FeatureManager.class).isFeatureEnabled(RemoteVideoFeature.class));
        await(() -> controls().contains("start"));

        // logging out stops the features, and the streaming app with it
        ServiceManagers.get(FeatureManager.class).stop();
        idle();
        List<String> sent = controls();
        assertEquals("stop", sent.get(sent.size() - 1));
    }
}
