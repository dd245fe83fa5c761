/*
 * Stand-in for the ZTE (Gota) framework interface android.app.IGotaKeyMonitor, the system service
 * "gotakeymonitor" of those devices (absent elsewhere: getSystemService gives null). setHandler installs
 * the handler of the PTT/SOS keys and returns the one it replaces.
 */
package android.app;

import android.os.IInterface;
import android.os.RemoteException;

public interface IGotaKeyMonitor extends IInterface {
    IGotaKeyHandler setHandler(IGotaKeyHandler handler) throws RemoteException;
}
