package com.norvivex.flex.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.norvivex.flex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A failed TLS handshake of a REST call (broadcast "retrofit.tls_error") tells the user through the manifest receiver. */
@RunWith(RobolectricTestRunner.class)
public class TlsErrorReceiverTest {

    @Test
    public void tlsErrorBroadcastShowsTheMessage() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("retrofit.tls_error"));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.error_tls_connect), ShadowToast.getTextOfLatestToast());
    }
}
