/*
 * Turns a configuration value into the SmoothingFilter's interval. The value is multiplied by a
 * factor read from ConfigManager.store under key entry 4 (default entry 3), then divided by 1000.
 * A positive result is stored. Otherwise, an already positive interval is kept with a warning and
 * false is returned; if there is none, a default built from entries 5 and 3 is stored. A parse
 * failure of the value, the factor or the default entries is logged as entry 0.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;
import org.cyvadex.ios.common.conf.ConfigManager;

public class TimeoutOptionHandler implements ValueChecker {
    
    public final static String[] messages = new String[6];
    // descramble the message table
    static {
        int id = -1;
        int index = 0;
        String value = "";
        // The case labels are out of order, but index still advances 0 to 5: id runs -1, 1, 0, 2,
        // 3, 4, and the id 4 pass breaks out.
        outter:
        do {
            char[] inputSymbols = value.toCharArray();
            for (int i=0, len = inputSymbols.length; i < len; i++) {
                char symbol = inputSymbols[i];
                switch (i%5) {
                	case 0: symbol ^= 0x6f; break;
                	case 1: symbol ^= 0x51; break;
                	case 2: symbol ^= 0x14; break;
                	case 3: symbol ^= 0x49; break;
                	default: symbol ^= 0x6b; break;
                }
                inputSymbols[i] = symbol;
            }
            String staticString = (new String(inputSymbols)).intern();
            switch (id) {
                case 0: messages[index] = staticString; id = 2; index = 3; value = ""; continue;
                case 1: messages[index] = staticString; id = 0; index = 2; value = ""; continue;
                case 3: messages[index] = staticString; id = 4; index = 5; value = ""; continue;
                case 2: messages[index] = staticString; id = 3; index = 4; value = ""; continue;
                case 4: messages[index] = staticString; break outter;
                default: messages[index] = staticString; id = 1; index = 1; value = ""; continue;
            }
        } while(true);
    }
    
    public TimeoutOptionHandler(SmoothingFilter cache) {
        this.cache = cache;
    }
    
    @Override
    public boolean check(final String key, final String value) {
        final boolean enabled = FlagHolder.FALSE;
        boolean result = false;
        try {
            long interval = Long.parseLong(value);
            long delay = Long.parseLong(ConfigManager.store.getValue(messages[4], messages[3]));
            // Integer division truncates. A value of 5 with factor 250 gives 1250 / 1000 = 1, but
            // a value of 3 gives 750 / 1000 = 0, which is not positive and goes to the checks
            // below.
            interval = interval*delay/1000;
            applied: {
                // With enabled false, a positive interval jumps straight to result = true.
                if (interval > 0L) {
                    SmoothingFilter.setIntervalMillis(cache, interval);
                    if (!enabled) {
                        break applied;
                    }
                }
                // A non-positive result keeps the filter's existing positive interval, warns with
                // entry 2 and returns false.
                if (SmoothingFilter.getIntervalMillis(cache) > 0L) {
                    SmoothingFilter.getLogger().warn(messages[2]);
                    return result;
                }
                // fall back to the default interval
                SmoothingFilter.setIntervalMillis(cache, Long.parseLong(messages[5])*Long.parseLong(messages[3])/1000);
                SmoothingFilter.getLogger().warn(messages[1]);
                if (enabled) {
                    SmoothingFilter.getLogger().warn(messages[2]);
                    return result;
                }
            }
            result = true;
        } catch (NumberFormatException e) {
            // Also reached when the stored factor or entries 5 and 3 do not parse as long.
            SmoothingFilter.getLogger().warn(messages[0]);
        }
        return result;
    }
    
    public final SmoothingFilter cache;
}
