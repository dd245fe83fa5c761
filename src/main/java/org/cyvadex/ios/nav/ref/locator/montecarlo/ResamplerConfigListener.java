/*
 * Routes two configuration keys to a PositionNoiseModel. check compares the key, ignoring case,
 * with configKeys[1] for the position standard deviation and configKeys[0] for the heading
 * standard deviation. The value is parsed as a float and passed through the model's static
 * setters. Unmatched keys return false.
 */
package org.cyvadex.ios.nav.ref.locator.montecarlo;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ResamplerConfigListener
implements ValueChecker
{
    public static final String[] configKeys = new String[]{
        decode(""),
        decode(""),
    };

    public final PositionNoiseModel filter;

    /**
     * strings are stored XOR-masked with a five character key.
     */
    private static String decode(final String masked)
    {
        // Same index-modulo-5 XOR transform as the other decode methods, with this class's own
        // five keys.
        final char[] chars = masked.toCharArray();

        for (int ii = 0; ii < chars.length; ii++)
        {
            final int key;

            switch (ii % 5)
            {
            case 0:
                key = 18;
                break;
            case 1:
                key = 8;
                break;
            case 2:
                key = 16;
                break;
            case 3:
                key = 54;
                break;
            default:
                key = 68;
                break;
            }

            chars[ii] = (char)(chars[ii] ^ key);
        }

        return new String(chars).intern();
    } // end of decode(String)

    public ResamplerConfigListener(final PositionNoiseModel movable)
    {
        this.filter = movable;
    } // end of ResamplerConfigListener(PositionNoiseModel)

    @Override
    public boolean check(final String key, final String keyvalue)
    {
        final boolean debug = MotionState.debugMode;

        // Here key is the receiver, so a null key throws NullPointerException, unlike
        // MonteCarloConfigListener, which compares the other way round.
        if (key.equalsIgnoreCase(configKeys[1]))
        {
            PositionNoiseModel.setPositionStdDev(this.filter, Float.parseFloat(keyvalue));

            // In debug mode a match does not return; the other key is still tested and the method
            // ends with false.
            if (!debug)
            {
                return true;
            }
        }

        if (key.equalsIgnoreCase(configKeys[0]))
        {
            PositionNoiseModel.setHeadingStdDev(this.filter, Float.parseFloat(keyvalue));

            if (!debug)
            {
                return true;
            }
        }

        return false;
    } // end of checkKey(String, String)
} // end of ResamplerConfigListener
