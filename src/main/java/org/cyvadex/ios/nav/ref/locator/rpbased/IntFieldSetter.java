/*
 * Parses a configuration value as an int and passes it to FlagHolder.setLimit for the held
 * settings, returning true. A value that does not parse logs the static message through
 * FlagHolder.logger() and returns false, and setLimit is not called. The message is built once,
 * when the class is initialised.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Sets the count of a {@link FlagHolder} from a configuration value.
 */
public class IntFieldSetter implements ValueChecker {
    public IntFieldSetter(FlagHolder settings) {
        this.settings = settings;
    }
    
    @Override
    public boolean check(final String key, final String value) {
        boolean result = true;
        try  {
            // No range check is made, so zero or negative numbers go through as given; decimals
            // such as "2.5" and numbers beyond int range make parseInt throw and reach the catch.
            FlagHolder.setLimit(settings, Integer.parseInt(value)); 
        } catch (NumberFormatException e) {
            result = false;
            FlagHolder.logger().warn(message);
        }
        return result;
    }
    
    public final FlagHolder settings;
    public final static String message;
    // descramble the warning message
    static {
        String value = "";
        char[] inputSymbols = value.toCharArray();
        for (int i=0, len = inputSymbols.length; i < len; i++) {
            char symbol = inputSymbols[i];
            switch (i%5) {
            	case 0: symbol ^= 0x14; break;
            	case 1: symbol ^= 0x08; break;
            	case 2: symbol ^= 0x07; break;
            	case 3: symbol ^= 0x48; break;
            	default: symbol ^= 0x53; break;
            }
            inputSymbols[i] = symbol;
        }
        message = (new String(inputSymbols)).intern();
    }
}
