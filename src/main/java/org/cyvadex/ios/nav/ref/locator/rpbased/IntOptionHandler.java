/*
 * Parses a configuration value as an int and passes it to FlagHolder.setMode for the held
 * settings. A value that does not parse logs the static message, which is built once at class
 * load, and leaves the mode unchanged.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class IntOptionHandler implements ValueChecker {
    
    public final static String message;
    // descramble the warning message
    static {
        String value = "";
        char[] inputSymbols = value.toCharArray();
        for (int i=0, len = inputSymbols.length; i < len; i++) {
            char symbol = inputSymbols[i];
            switch (i%5) {
            	case 0: symbol ^= 0x2a; break;
            	case 1: symbol ^= 0x50; break;
            	case 2: symbol ^= 0x72; break;
            	case 3: symbol ^= 0x6b; break;
            	default: symbol ^= 0x6e; break;
            }
            inputSymbols[i] = symbol;
        }
        message = (new String(inputSymbols)).intern();
    }
    
    public IntOptionHandler(FlagHolder settings) {
        this.settings = settings;
    }

    @Override
    public boolean check(final String key, final String value) {
        boolean result = false;
        try {
            FlagHolder.setMode(settings, Integer.parseInt(value));
            // result turns true only after setMode returns, so a parse failure keeps the false it
            // started with.
            result = true;
        } catch (NumberFormatException e) {
            FlagHolder.logger().warn(message);
        }
        return result;
    }

    public final FlagHolder settings;
}
