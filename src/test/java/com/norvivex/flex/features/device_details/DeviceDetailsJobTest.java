package com.norvivex.flex.features.device_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.user.UserManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;

public class DeviceDetailsJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "a_device_details=1";
    }

    @Test
    public void aDispatchersRequestIsAnsweredWithTheDeviceDetails() throws Exception {
        // the device is on a WiFi network, named as a device names it (Robolectric's networks have no names)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        await(() -> enabled(DeviceDetailsFeature.class));
        try (Dispatcher bob = new Dispatcher(ptt.getPort())) {
            // the request is answered to its sender, whom alice knows once he is signed in
            await(() -> ServiceManagers.get(UserManager.class).getUser(BOB) != null);
            bob.notifyAlice(DeviceDetailsFeature.REQUEST_TYPE);
            // the app takes the request on its main looper, which runs while the answer is awaited
            CompletableFuture<NorvivexProto.Notification> answered = CompletableFuture.supplyAsync(() -> {
                try {
                    return bob.awaitNotification(DeviceDetailsFeature.RESPONSE_TYPE);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            await(answered::isDone);
            NorvivexProto.Notification answer = answered.get();
            assertEquals(ALICE, answer.getActor());
            assertTrue(answer.getConfigList().contains(NorvivexProto.KeyValue.newBuilder().setKey("services").setValue("WIFI").build()));
        }
    }
}
