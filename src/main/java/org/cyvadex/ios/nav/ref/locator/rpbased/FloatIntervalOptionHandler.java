/*
 * Parses a configuration value into the threshold of a NeighbourPointLocator, falling back to 15
 * when the value is rejected. Text that is not a number is compared case-insensitively with
 * message entry 0, and a match means a threshold of 0. NeighbourPointLocator.modeFlag changes both
 * paths: it lets a non-positive number return true, and it makes the keyword be rejected. On every
 * path, including rejections, the coverage radius is recomputed from the radio map's reference
 * points whenever a radio map is set.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class FloatIntervalOptionHandler implements ValueChecker {
    
    public final static String[] messages = new String[3];
    // descramble the message table
    static {
        int id = -1;
        int index = 0;
        String value = "";
        // The loop fills the table in index order 0, 1, 2, moving id from -1 to 1 to 0 and
        // breaking after the id 0 pass.
        outter:
        do {
            char[] inputSymbols = value.toCharArray();
            for (int i=0, len = inputSymbols.length; i < len; i++) {
                char symbol = inputSymbols[i];
                switch (i%5) {
                	case 0: symbol ^= 0x1f; break;
                	case 1: symbol ^= 0x3d; break;
                	case 2: symbol ^= 0x49; break;
                	case 3: symbol ^= 0x3e; break;
                	default: symbol ^= 0x6d; break;
                }
                inputSymbols[i] = symbol;
            }
            String staticString = (new String(inputSymbols)).intern();
            switch (id) {
                case 0: messages[index] = staticString; break outter;
                case 1: messages[index] = staticString; id = 0; index = 2; value = ""; continue;
                default: messages[index] = staticString; id = 1; index = 1; value = ""; continue;
            }
        } while(true);
    }
    
    public FloatIntervalOptionHandler(NeighbourPointLocator settings) {
        this.settings = settings;
    }

    @Override
    public boolean check(final String key, final String value) {
        // modeFlag is read once, so both branches below see the same value for this call.
        final boolean flag = NeighbourPointLocator.modeFlag;
        boolean result = true;
        try {
            NeighbourPointLocator.setThreshold(settings, Float.parseFloat(value));
            // A non-positive number such as "0" or "-2" is stored first, then logged and replaced
            // by 15; the result stays true only when flag is set.
            if (NeighbourPointLocator.getThreshold(settings) <= 0f) {
            	NeighbourPointLocator.getLog().error(messages[2]);
                NeighbourPointLocator.setThreshold(settings, 15f);
                if (!flag) {
                    result = false;
                }
            }
        } catch (NumberFormatException e) {
            // non-numeric value: compare with the configured keyword
            if (messages[0].equalsIgnoreCase(value)) {
                // The keyword is kept as 0 only when flag is false; when flag is true, it gets the
                // same error and fallback to 15 as any other text.
                NeighbourPointLocator.setThreshold(settings, 0f);
                if (flag) {
                	NeighbourPointLocator.getLog().error(messages[1]);
                    NeighbourPointLocator.setThreshold(settings, 15f);
                    result = false;
                }
            } else {
            	NeighbourPointLocator.getLog().error(messages[1]);
                NeighbourPointLocator.setThreshold(settings, 15f);
                result = false;
            }
        }
        // recompute coverage radius when a radio map is present
        if (null != NeighbourPointLocator.getRadioMap(settings)) {
            settings.computeCoverageRadius(NeighbourPointLocator.getRadioMap(settings).getReferencePoints());
        }
        return result;
    }

    public final NeighbourPointLocator settings;
}
