/*
 * Parses a delimited list of floats into owner.models[i].third[0], one token per model, then
 * copies the last parsed value into every remaining model.
 */
package org.cyvadex.ios.nav.tool;

import java.util.StringTokenizer;

import org.cyvadex.ios.common.conf.ValueChecker;

public class SpaceSeparatedFloatsHandler implements ValueChecker {

	public final AppConfig owner;

	public static final String tokenDelims;
    static {
        char[] chars = "5_".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 117 : 59 : 89 : 100 : 25));
        }
        tokenDelims = new String(chars).intern();
    }

    public SpaceSeparatedFloatsHandler(AppConfig owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean check(String key, String value) {
        boolean devFlag = AppConfig.disabled;
        boolean accepted = false;
        try {
            float last = 0;
            // Tokens are split on tokenDelims and trimmed before parsing.
            StringTokenizer st = new StringTokenizer(value, tokenDelims);
            int count = st.countTokens();
            int i = 0;
            if (devFlag || i < count) {
                do {
                    String nextToken = st.nextToken();
                    last = Float.parseFloat(nextToken.trim());
                    owner.models[i].third[0] = last;
                } while (++i < count);
            }
            // With four models and tokens 1.5 and 2.0, the models get 1.5, 2.0, 2.0 and 2.0. An
            // empty value parses nothing, leaves every model as it was and is still accepted.
            if (i > 0) {
                for (; i < owner.models.length; i++) {
                    owner.models[i].third[0] = last;
                }
            }
            accepted = true;
        } catch (Exception ignore) {
        }
        return accepted;
    }

}
