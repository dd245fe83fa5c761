/*
 * Stand-in for the ZTE (Gota) framework interface android.app.IGotaKeyHandler, a device platform
 * class that neither Android nor any registry has: the callbacks the key monitor makes to the app
 * handler on the PTT and SOS keys.
 */
package android.app;

import android.os.IInterface;
import android.os.RemoteException;

public interface IGotaKeyHandler extends IInterface {
    void onPTTKeyDown() throws RemoteException;

    void onPTTKeyUp() throws RemoteException;

    void onSOSKeyDown() throws RemoteException;

    void onSOSKeyUp() throws RemoteException;
}
