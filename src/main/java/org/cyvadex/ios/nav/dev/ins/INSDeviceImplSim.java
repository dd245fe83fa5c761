/*
 * Has only a constructor that defers to Object; it defines no behavior.
 */
package org.cyvadex.ios.nav.dev.ins;

public class INSDeviceImplSim {

    public INSDeviceImplSim() {
        super();
    }

}
