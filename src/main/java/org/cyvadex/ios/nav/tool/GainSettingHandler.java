package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Checks a new value for element [1][1] of the decoder's transition matrix.
 * 
 * If the value is valid, it is set into the decoder, otherwise the default value is set.
 */
public class GainSettingHandler implements ValueChecker {
    public final ViterbiDecoder owner;

    public static final String errorMessage;

    static {
        String x = "";
        char c[] = x.toCharArray();
        for (int i = 0, len = c.length; len > i; i++) {
            switch (i % 5) {
            default:
                c[i] = (char) (c[i] ^ 0x1E);
                break;
            case 0:
                c[i] = (char) (c[i] ^ 0x3F);
                break;
            case 1:
                c[i] = (char) (c[i] ^ 0x5A);
                break;
            case 2:
                c[i] = (char) (c[i] ^ 0x45);
                break;
            case 3:
                c[i] = (char) (c[i] ^ 0x14);
                break;
            }
        }

        errorMessage = new String(c).intern();
    }

    /**
     * Creates a handler for the given decoder.
     *
     * @param viterbiDecoder decoder whose transition value is set
     */
    public GainSettingHandler(ViterbiDecoder viterbiDecoder) {
        this.owner = viterbiDecoder;
    }
    /**
     * Checks the value and sets it into the decoder.
     * 
     * If the given value is not valid, a log message is written and 0.98 is set instead.
     *
     * @param key Given key of the setting value
     * @param value Set value as a String
     * @return true, if the value could be set, otherwise false
     */
    @Override
    public boolean check(String key, String value) {
        boolean result;
        try {
            ViterbiDecoder.getTransition(owner)[1][1] = Float.parseFloat(value);
            if (ViterbiDecoder.getTransition(owner)[1][1] < 0 || ViterbiDecoder.getTransition(owner)[1][1] > 1) {
                throw new Exception();
            }
            result = true;
        } catch (Exception e) {
            ViterbiDecoder.getLogger(owner).error(errorMessage);
            ViterbiDecoder.getTransition(owner)[1][1] = 0.98f;
            result = false;
        }
        return result;
    }

}
