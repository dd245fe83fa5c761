package com.norvivex.flex.features.device_details;

// PENDING: moves to src/test/java when the app knot compiles (see FeatureJobTest and /work/notes/issue-10.md).

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.features.FeatureJobTest;

import org.junit.Test;

public class DeviceDetailsJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "a_device_details=1";
    }

    @Test
    public void aDispatchersRequestIsAnsweredWithTheDeviceDetails() throws Exception {
        try (Dispatcher bob = new Dispatcher(ptt.getPort())) {
            bob.notifyAlice(DeviceDetailsFeature.REQUEST_TYPE);
            NorvivexProto.Notification answer = bob.awaitNotification(DeviceDetailsFeature.RESPONSE_TYPE);
            assertEquals(ALICE, answer.getActor());
            assertFalse(answer.getConfigList().isEmpty());
        }
    }
}
