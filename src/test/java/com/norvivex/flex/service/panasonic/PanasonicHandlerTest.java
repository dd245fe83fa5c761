package com.norvivex.flex.service.panasonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.zennolor.toughpad.android.api.ToughpadApi;
import com.zennolor.toughpad.android.contract.IToughpadApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service binds the Toughpad API on a Toughpad (so its side button reaches the app) and leaves other devices alone. */
@RunWith(RobolectricTestRunner.class)
public class PanasonicHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent bind = new Intent(ToughpadApi.BIND_ACTION).setPackage("com.zennolor.toughpad.android.service");

    @After
    public void reset() {
        PanasonicHandler.stop();
        ToughpadApi.connectingToService = false;
    }

    @Test
    public void bindsTheToughpadApiWhereItsServiceIsInstalled() {
        PanasonicHandler.registerHandler(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no Toughpad service on this device", ToughpadApi.isAlreadyInitialized());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        installToughpadService();
        PanasonicHandler.registerHandler(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ToughpadApi.isAlreadyInitialized());
        assertEquals(7, ToughpadApi.getServerVersion());

        PanasonicHandler.stop();
        assertFalse(ToughpadApi.isAlreadyInitialized());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void stoppingBeforeTheServiceConnectsUnbindsIt() {
        installToughpadService();
        PanasonicHandler.registerHandler(app);
        PanasonicHandler.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(ToughpadApi.isAlreadyInitialized());
    }

    /** Installs a Toughpad API service of version 7 that the handler can bind. */
    private void installToughpadService() {
        ComponentName service = new ComponentName("com.zennolor.toughpad.android.service", "ToughpadApiService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = service.getPackageName();
        info.serviceInfo.name = service.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new IToughpadApi.Stub() {
            @Override
            public int getVersion() {
                return 7;
            }
        });
    }
}
