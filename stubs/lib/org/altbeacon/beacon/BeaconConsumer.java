/* Stand-in for AltBeacon's consumer interface (the app side of binding to the beacon service). */
package org.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int flags);
}
