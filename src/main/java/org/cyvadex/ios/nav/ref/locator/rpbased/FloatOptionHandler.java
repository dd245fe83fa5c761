/*
 * Parses a configuration value into the weight of a NeighbourPointLocator, falling back to 2. Text
 * that is not a number is lowercased and compared with message entry 1, so only an all-lowercase
 * entry can ever match. A match sets the weight to positive infinity and returns true when
 * NeighbourPointLocator.modeFlag is false. When modeFlag is true, the match is overwritten by the
 * fallback and rejected.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class FloatOptionHandler implements ValueChecker {
    
    public final static String[] messages = new String[2];
    // descramble the message table
    static {
        int id = -1;
        int index = 0;
        String value = "";
        outter:
        do {
            char[] inputSymbols = value.toCharArray();
            for (int i=0, len = inputSymbols.length; i < len; i++) {
                char symbol = inputSymbols[i];
                switch (i%5) {
                	case 0: symbol ^= 0x4e; break;
                	case 1: symbol ^= 0x05; break;
                	case 2: symbol ^= 0x6a; break;
                	case 3: symbol ^= 0x3f; break;
                	default: symbol ^= 0x54; break;
                }
                inputSymbols[i] = symbol;
            }
            String staticString = (new String(inputSymbols)).intern();
            switch (id) {
                case 0: messages[index] = staticString; break outter;
                default: messages[index] = staticString; id = 0; index = 1; value = ""; continue;
            }
        } while(true);
    }
    
    public FloatOptionHandler(NeighbourPointLocator settings) {
        this.settings = settings;
    }
    
    @Override
    public boolean check(final String key, final String value) {
        boolean result = true;
        try {
            NeighbourPointLocator.setWeight(settings, Float.parseFloat(value));
            // A non-positive number is logged and replaced by 2, yet result stays true; only the
            // non-numeric path returns false.
            if (NeighbourPointLocator.getWeight(settings) <= 0f) {
                NeighbourPointLocator.getLog().error(messages[0]);
                NeighbourPointLocator.setWeight(settings, 2f);
            }
        } catch (NumberFormatException e) {
            // non-numeric value: compare with the configured keyword
            if (messages[1].equals(value.toLowerCase())) {
                NeighbourPointLocator.setWeight(settings, Float.POSITIVE_INFINITY);
                // When modeFlag is set, the infinity stored above is replaced by 2 on the lines
                // below, and false is returned.
                if (!NeighbourPointLocator.modeFlag) {
                    return result;
                }
            }
            NeighbourPointLocator.getLog().error(messages[0]);
            NeighbourPointLocator.setWeight(settings, 2f);
            result = false;
        }
        return result;
    }

    public final NeighbourPointLocator settings;
}
