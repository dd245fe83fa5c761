/*
 * Applies a particle-count update to one ParticleFilterBase. Its single key, decoded at class load
 * from a masked string, is matched case-insensitively.
 */
package org.cyvadex.ios.nav.ref.locator.montecarlo;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ParticleCountListener implements ValueChecker {

    public static final String configKey;

    static {
        // The config key is stored masked and unmasked at class load.
        int[] mask = { 82, 107, 31, 102, 94 };
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= mask[i % 5];
        }
        configKey = new String(chars).intern();
    }

    public final ParticleFilterBase filter;

    public ParticleCountListener(ParticleFilterBase filter) {
        this.filter = filter;
    }

    @Override
    public boolean check(String key, String value) {
        if (configKey.equalsIgnoreCase(key)) {
            // A non-integer value throws NumberFormatException. Only the field changes: the
            // filter's queues keep the size they got at construction.
            ParticleFilterBase.setParticleCount(filter, Integer.parseInt(value));
            if (!MotionState.debugMode) {
                return true;
            }
        }
        return false;
    }

}
