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
            if (value.equalsIgnoreCase(owner.modeNames[0])) {
                owner.mode4 = 0;
                return true;
            }
            i++;
        }

        for (; i < owner.modeNames.length; i++) {
            if (value.equalsIgnoreCase(owner.modeNames[i])) {
                owner.mode4 = i;
                return true;
            }
        }
        owner.mode4 = 1; // falls back to mode 1 when no name matches
        return false;
    }

}
