/*
 * Applies a config value to the target BiasFilter's bias: the value is parsed as a long, the key
 * is ignored, and true is returned.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

public class BiasConfigListener implements ValueChecker {
    public final BiasFilter target;
    public BiasConfigListener(BiasFilter target) {
        this.target = target;
    }

    @Override
    public boolean check(String k, String v) {
        BiasFilter.setBias(target, Long.parseLong(v));
        return true;
    }
}
