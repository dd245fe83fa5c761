/*
 * Applies configuration values to a MonteCarloLocator. check compares the incoming key, ignoring
 * case, with the three entries of configKeys and parses the value into the spread, sample count or
 * threshold through MonteCarloLocator's static setters. The key strings are built once by decode
 * when the class loads, so they exist before any call to check.
 */
package org.cyvadex.ios.nav.ref.locator.montecarlo;

import org.cyvadex.ios.common.conf.ValueChecker;

public class MonteCarloConfigListener
implements ValueChecker
{
    /**
     * Index 0 feeds the spread (parsed as a float); index 1 feeds the sample count and index 2 the
     * threshold (both parsed as int).
     */
    public static final String[] configKeys = new String[]{
        decode(""),
        decode(""),
        decode(""),
    };

    public final MonteCarloLocator locator;

    /**
     * strings are stored XOR-masked with a five character key.
     */
    private static String decode(final String masked)
    {
        // Each character is XORed with one of five keys picked by its index modulo 5, so index 7
        // uses the third key; applying the transform twice gives back the input.
        final char[] chars = masked.toCharArray();

        for (int ii = 0; ii < chars.length; ii++)
        {
            final int key;

            switch (ii % 5)
            {
            case 0:
                key = 45;
                break;
            case 1:
                key = 72;
                break;
            case 2:
                key = 8;
                break;
            case 3:
                key = 120;
                break;
            default:
                key = 86;
                break;
            }

            chars[ii] = (char)(chars[ii] ^ key);
        }

        return new String(chars).intern();
    } // end of decode(String)

    public MonteCarloConfigListener(final MonteCarloLocator movable)
    {
        this.locator = movable;
    } // end of MonteCarloConfigListener(MonteCarloLocator)

    @Override
    public boolean check(final String key, final String keyvalue)
    {
        final boolean debug = MotionState.debugMode;

        // configKeys[0] is the receiver, so a null key gives false here instead of throwing. A
        // value that is not a number makes parseFloat throw NumberFormatException before anything
        // is set.
        if (configKeys[0].equalsIgnoreCase(key))
        {
            MonteCarloLocator.setSpread(this.locator, Float.parseFloat(keyvalue));

            // When MotionState.debugMode is set, a match does not return; the later keys are still
            // tested and the method ends with false.
            if (!debug)
            {
                return true;
            }
        }

        if (configKeys[1].equalsIgnoreCase(key))
        {
            MonteCarloLocator.setSampleCount(this.locator, Integer.parseInt(keyvalue));

            if (!debug)
            {
                return true;
            }
        }

        if (configKeys[2].equalsIgnoreCase(key))
        {
            MonteCarloLocator.setThreshold(this.locator, Integer.parseInt(keyvalue));

            if (!debug)
            {
                return true;
            }
        }

        return false;
    } // end of checkKey(String, String)
} // end of MonteCarloConfigListener
