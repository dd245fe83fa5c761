/*
 * Parses a setting value as a float and applies it to a FusionFilter as window size, damping or
 * gain, depending on which of three key names matches the given key regardless of case, then
 * resets the filter. The key names are built once by the static block. With FusionFilter.tracing
 * at 0 a matching key leads to the reset and true, and any other key returns false. With tracing
 * not 0 the matching setter still runs, but check returns false without a reset.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Applies changed setting values to a {@link FusionFilter} and resets it.
 * 
 */
public class ParamSettingHandler implements ValueChecker {
    public final FusionFilter target;

    /**
     * Index 1 selects window size, index 0 damping and index 2 gain.
     */
    public static final String[] keys;

    static {
        String[] x = new String[3];
        String z = "";
        // n starts at -1 so the default case writes index 0; state 0 then writes index 1, and
        // state 1 writes index 2, publishes the array and leaves the loop.
        int n = -1;
        int y = 0;
        for (;;) {
            char c[] = z.toCharArray();
            for (int i = 0, len = c.length; len > i; i++) {
                switch (i % 5) {
                default:
                    c[i] = (char) (c[i] ^ 0xC);
                    break;
                case 0:
                    c[i] = (char) (c[i] ^ 0x1B);
                    break;
                case 1:
                    c[i] = (char) (c[i] ^ 0x29);
                    break;
                case 2:
                    c[i] = (char) (c[i] ^ 0x5C);
                    break;
                case 3:
                    c[i] = (char) (c[i] ^ 0x59);
                    break;
                }
            }

            String v = new String(c).intern();
            switch (n) {
            case 0:
                x[y] = v;
                n = 1;
                z = "";
                y = 2;
                continue;
            case 1:
                x[y] = v;
                keys = x;
                break;
            default:
                x[y] = v;
                n = 0;
                y = 1;
                z = "";
                continue;
            }
            break;
        }
    }

    /**
     * Create a new instance, setting fields.
     * 
     * @param result filter the values are applied to.
     */
    public ParamSettingHandler(FusionFilter result) {
        this.target = result;
    }

    @Override
    public boolean check(String key, String value) {
        // The static tracing value is read once; the reset step writes back this snapshot plus
        // one, not the current value.
        int tracing = FusionFilter.tracing;
        applied: {
            if (keys[1].equalsIgnoreCase(key)) {
                // Float.parseFloat throws on text that is not a number and on null, and check does
                // not catch it, so the caller sees the exception and the filter is not reset.
                FusionFilter.setWindowSize(target, Float.parseFloat(value));
                if (tracing == 0) {
                    break applied;
                }
            }
            if (keys[0].equalsIgnoreCase(key)) {
                FusionFilter.setDamping(target, Float.parseFloat(value));
                if (tracing == 0) {
                    break applied;
                }
            }
            if (!keys[2].equalsIgnoreCase(key)) {
                return false;
            }
            FusionFilter.setGain(target, Float.parseFloat(value));
            if (tracing != 0) {
                return false;
            }
        }

        target.reset();
        // tracing only changes when AbstractService.instanceCount is not 0.
        if (AbstractService.instanceCount != 0) {
            FusionFilter.tracing = tracing + 1;
        }

        return true;
    }

}
