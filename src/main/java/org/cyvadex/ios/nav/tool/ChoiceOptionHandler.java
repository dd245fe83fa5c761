/*
 * Handles a configuration value by matching it case-insensitively against owner.fileNames and
 * storing the matching index in owner.mode, or 1 when nothing matches.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ChoiceOptionHandler implements ValueChecker {

    public final AppConfig owner;

    public ChoiceOptionHandler(AppConfig owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean check(String key, String value) {
        boolean devFlag = AppConfig.disabled;
        int i = 0;
        if (devFlag) {
            if (value.equalsIgnoreCase(owner.fileNames[0])) {
                owner.mode = 0;
                return true;
            }
            i++;
        }

        // Returns at the first match, so with fileNames {"a","b","c"} the value "B" sets mode 1
        // and returns true.
        for (; i < owner.fileNames.length; i++) {
            if (value.equalsIgnoreCase(owner.fileNames[i])) {
                owner.mode = i;
                return true;
            }
        }
        // The fallback makes mode 1 both the result for a match at index 1 and the result for an
        // unknown value such as "x", which returns false.
        owner.mode = 1; // falls back to mode 1 when no name matches
        return false;
    }

}
