/*
 * Routes configuration updates to the four parameters of one VehicleMotionModel. check matches the
 * incoming key against a fixed key table and writes the parsed float through the model's static
 * setter. The table is rebuilt at class load by XOR-ing each stored character with a five-entry
 * mask, cycling through the mask by position.
 */
package org.cyvadex.ios.nav.ref.locator.montecarlo;

import org.cyvadex.ios.common.conf.ValueChecker;

public class MotionModelConfigListener implements ValueChecker {

    public static final String configKeys[];

    static {
        // Config keys are stored masked and unmasked at class load.
        int[] mask = { 54, 102, 106, 11, 16 };
        String[] masked = { "", "", "", "" };
        configKeys = new String[masked.length];
        for (int k = 0; k < masked.length; k++) {
            char[] chars = masked[k].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] ^= mask[i % 5];
            }
            configKeys[k] = new String(chars).intern();
        }
    }

    public final VehicleMotionModel model;

    public MotionModelConfigListener(VehicleMotionModel model) {
        this.model = model;
    }

    @Override
    public boolean check(String key, String value) {
        // Keys are compared case-insensitively, and a null key throws here. A value that
        // Float.parseFloat rejects throws NumberFormatException before its setter runs.
        if (key.equalsIgnoreCase(configKeys[3])) {
            VehicleMotionModel.setSpeedStdDev(model, Float.parseFloat(value));
            // Outside debug mode the first match returns true. With debugMode set, matching goes
            // on and the method ends with false.
            if (!MotionState.debugMode) {
                return true;
            }
        }
        if (key.equalsIgnoreCase(configKeys[1])) {
            VehicleMotionModel.setDistanceScale(model, Float.parseFloat(value));
            if (!MotionState.debugMode) {
                return true;
            }
        }
        if (key.equalsIgnoreCase(configKeys[2])) {
            VehicleMotionModel.setSigmaDistance(model, Float.parseFloat(value));
            if (!MotionState.debugMode) {
                return true;
            }
        }
        if (key.equalsIgnoreCase(configKeys[0])) {
            VehicleMotionModel.setSigmaHeading(model, Float.parseFloat(value));
            if (!MotionState.debugMode) {
                return true;
            }
        }
        return false;
    }

}
