/* Stand-in for AltBeacon's beacon identifier (not served by Maven Central): 16 bytes print as a UUID, up to 4 as a number. */
package org.altbeacon.beacon;

import java.util.Arrays;

public class Identifier {
    private final byte[] value;

    public Identifier(byte[] value) { this.value = value; }

    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder();
        for (byte b : value) hex.append(String.format("%02x", b & 0xff));
        if (value.length == 16) {
            return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                    + hex.substring(16, 20) + "-" + hex.substring(20);
        }
        if (value.length <= 4) return String.valueOf(Long.parseLong(hex.toString(), 16));
        return "0x" + hex;
    }

    @Override
    public boolean equals(Object o) { return o instanceof Identifier && Arrays.equals(value, ((Identifier) o).value); }

    @Override
    public int hashCode() { return Arrays.hashCode(value); }
}
