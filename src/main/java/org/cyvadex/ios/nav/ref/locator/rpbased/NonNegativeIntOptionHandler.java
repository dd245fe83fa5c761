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
    
    public NonNegativeIntOptionHandler(RpBasedLocator2 settings) {
        this.settings = settings;
    }
    
    @Override
    public boolean check(final String key, final String value) {
        boolean result = true;
        try {
            RpBasedLocator2.setKNeighbours(settings, Integer.parseInt(value));
            if (RpBasedLocator2.getKNeighbours(settings) < 0) {
            	RpBasedLocator2.getLog().error(message);
                RpBasedLocator2.setKNeighbours(settings, 0);
                if (!RpBasedLocator2.modeFlag) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
        	RpBasedLocator2.getLog().error(message);
            RpBasedLocator2.setKNeighbours(settings, 0);
            result = false;
        }
        return result;
    }

    public final RpBasedLocator2 settings;
}
