/*
 * Stand-in for the Toughpad API service's AIDL contract (a device service of Toughpad tablets, served by
 * no registry), with the members ToughpadApi and AppButtonManager call. No such service runs here; asInterface
 * hands back a local implementation only, whose application-button manager has no buttons and no control.
 */
package com.zennolor.toughpad.android.contract;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IToughpadApi extends IInterface {

    int getVersion() throws RemoteException;

    IAppButtonManager getAppButtonManager() throws RemoteException;

    /** The service's application-button manager. */
    interface IAppButtonManager {
        boolean isButtonAvailable(int button) throws RemoteException;

        boolean hasButtonControl() throws RemoteException;
    }

    abstract class Stub extends Binder implements IToughpadApi {
        private static final String DESCRIPTOR = "com.zennolor.toughpad.android.contract.IToughpadApi";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IToughpadApi asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IToughpadApi ? (IToughpadApi) local : null;
        }

        @Override
        public IAppButtonManager getAppButtonManager() throws RemoteException {
            return new IAppButtonManager() {
                @Override
                public boolean isButtonAvailable(int button) {
                    return false;
                }

                @Override
                public boolean hasButtonControl() {
                    return false;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
