package org.cyvadex.ios.nav.dev.snet;

import org.cyvadex.ios.common.dev.AbstractDriver;

public abstract class SNETDriverImpl extends AbstractDriver implements SNETDriver {
    public static int state;

}
