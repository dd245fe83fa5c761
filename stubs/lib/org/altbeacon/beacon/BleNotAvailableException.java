/* Stand-in for AltBeacon's exception for a device without Bluetooth LE. */
package org.altbeacon.beacon;

public class BleNotAvailableException extends RuntimeException {
    public BleNotAvailableException(String message) { super(message); }
}
