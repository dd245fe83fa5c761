package com.norvivex.flex.features.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.norvivex.flex.R;
import com.norvivex.flex.features.ptv_norvivex.MediaPeer;
import com.norvivex.flex.service.LoggedInAppTest;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.libcapture.INorvivexExternalCamera;
import com.serenegiant.usb.USBMonitor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A USB camera as the video source of alice's calls (enabled by the ptv/v_call user values). The stand-in driver has
 * no USB host: the test plays the driver's events, and opening the camera fails as for an unusable device.
 */
public class UsbCameraJobTest extends LoggedInAppTest {

    @Override
    protected File usersFile() throws Exception {
        return MediaPeer.usersFile(Files.createTempDirectory("usb").toFile(), "@server allow_individual_calls=1",
                "ptv=1", "", "");
    }

    private static UsbCameraFeature feature() {
        return ServiceManagers.get(FeatureManager.class).getFeature(UsbCameraFeature.class);
    }

    @Test
    public void anAttachedCameraIsAnnouncedAndAnUnusableOneReportsItsError() throws Exception {
        assertTrue(ServiceManagers.get(FeatureManager.class).isFeatureEnabled(UsbCameraFeature.class));
        UsbCameraFeature usb = feature();
        INorvivexExternalCamera camera = usb.getExternalCamera();
        assertFalse(camera.isConnected());

        usb.getUsbConnectListener().onAttach(null);
        idle();
        assertEquals(app.getString(R.string.usb_camera_toast_attached), ShadowToast.getTextOfLatestToast());

        // the driver hands over the device's connection; the video screen starts its preview
        Constructor<USBMonitor.UsbControlBlock> block = USBMonitor.UsbControlBlock.class.getDeclaredConstructor();
        block.setAccessible(true);
        usb.getUsbConnectListener().onConnect(null, block.newInstance(), true);
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        camera.setStatusCallback(statuses::add);
        camera.setPreviewDisplay(new Surface(new SurfaceTexture(0)));
        camera.startPreview();
        await(() -> !statuses.isEmpty());
        assertEquals(-1, (int) statuses.get(0));
        await(() -> app.getString(R.string.usb_camera_toast_error).equals(ShadowToast.getTextOfLatestToast()));

        usb.getUsbConnectListener().onDettach(null);
        idle();
        assertEquals(app.getString(R.string.usb_camera_toast_detached), ShadowToast.getTextOfLatestToast());
        assertFalse(camera.isConnected());
    }

    @Test
    public void theUsbAttachIntentOpensNoScreenOfItsOwn() {
        UsbReceiverActivity receiver = Robolectric.buildActivity(UsbReceiverActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup().get();
        assertTrue(receiver.isFinishing());
    }
}
