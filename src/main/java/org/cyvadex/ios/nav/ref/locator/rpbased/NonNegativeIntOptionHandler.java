/*
 * Parses a configuration value as an int into the neighbour count of a NeighbourPointLocator,
 * replacing negative numbers with 0 and logging the static message. A negative number returns
 * false unless NeighbourPointLocator.modeFlag is set. Text that is not a number also sets 0,
 * overwriting any earlier count, and always returns false. The message is built once at class
 * load.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class NonNegativeIntOptionHandler implements ValueChecker {
    
    public final static String message;
    // descramble the error message
    static {
        String value = "";
        char[] inputSymbols = value.toCharArray();
        for (int i=0, len = inputSymbols.length; i < len; i++) {
            char symbol = inputSymbols[i];
            switch (i%5) {
            	case 0: symbol ^= 0x7b; break;
            	case 1: symbol ^= 0x4d; break;
            	case 2: symbol ^= 0x4a; break;
            	case 3: symbol ^= 0x28; break;
            	default: symbol ^= 0x78; break;
            }
            inputSymbols[i] = symbol;
        }
        message = (new String(inputSymbols)).intern();
    }
    
    public NonNegativeIntOptionHandler(NeighbourPointLocator settings) {
        this.settings = settings;
    }
    
    @Override
    public boolean check(final String key, final String value) {
        boolean result = true;
        try {
            NeighbourPointLocator.setKNeighbours(settings, Integer.parseInt(value));
            // For example, "-3" is stored, then logged and reset to 0, while "0" is accepted as a
            // count of zero.
            if (NeighbourPointLocator.getKNeighbours(settings) < 0) {
            	NeighbourPointLocator.getLog().error(message);
                NeighbourPointLocator.setKNeighbours(settings, 0);
                if (!NeighbourPointLocator.modeFlag) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
        	// The earlier count is overwritten with 0 here, not kept.
        	NeighbourPointLocator.getLog().error(message);
            NeighbourPointLocator.setKNeighbours(settings, 0);
            result = false;
        }
        return result;
    }

    public final NeighbourPointLocator settings;
}
