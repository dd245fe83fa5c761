/*
 * Parses a configuration value as a float and, when it is zero or greater, stores it as the weight
 * of the shared SmoothingFilter and sets the filter's divisor from that weight. A static block
 * fills a two-entry message table once, at class load, before any check call. check logs entry 0
 * when the number is rejected and entry 1 when the text is not a number. It returns true only when
 * the value was stored and FlagHolder.FALSE is false.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class CounterOptionHandler implements ValueChecker {

    public final static String[] messages = new String[2];
    // descramble the message table
    static {
        int id = -1;
        int index = 0;
        String value = "";
        // The labelled loop runs once per table entry: with id -1 it writes index 0, then moves to
        // id 0 and index 1, and the id 0 pass writes index 1 and breaks out.
        outter:
        do {
            char[] inputSymbols = value.toCharArray();
            for (int i=0, len = inputSymbols.length; i < len; i++) {
                char symbol = inputSymbols[i];
                // Each character is XORed with one of five keys picked by its position modulo 5;
                // for example, position 7 uses the key for 7 % 5 = 2.
                switch (i%5) {
                	case 0: symbol ^= 0x2c; break;
                	case 1: symbol ^= 0x0d; break;
                	case 2: symbol ^= 0x06; break;
                	case 3: symbol ^= 0x49; break;
                	default: symbol ^= 0x43; break;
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
    
    public CounterOptionHandler(SmoothingFilter cache) {
        this.cache = cache;
    }
    
    @Override
    public boolean check(final String key, final String value) {
        final boolean enabled = FlagHolder.FALSE;
        boolean result = false;
        try {
            float val = Float.parseFloat(value);
            if (val>=0f) {
                SmoothingFilter.setWeight(cache, val);
                // The divisor is the weight read back after the store, plus one, so a stored
                // weight of 3 gives 4 and a weight of 0 gives 1.
                SmoothingFilter.setDivisor(cache, SmoothingFilter.getWeight(cache) + 1);
                if (!enabled) {
                    return true;
                }
            }
            // Reached for a negative number, for "NaN" (which fails the >= test), or when enabled
            // is true after storing; result is still false here.
            SmoothingFilter.getLogger().warn(messages[0]);
        } catch (NumberFormatException e) {
            SmoothingFilter.getLogger().warn(messages[1]);
        }
        return result;
    }
    
    public final SmoothingFilter cache;
}
