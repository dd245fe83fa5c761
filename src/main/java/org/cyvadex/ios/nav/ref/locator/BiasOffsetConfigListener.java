/*
 * Applies a config value to the target BiasFilter's bias offset: the value is parsed as a long,
 * the key is ignored, and true is returned.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

public class BiasOffsetConfigListener implements ValueChecker {
    public final BiasFilter target;
    public BiasOffsetConfigListener(BiasFilter target) {
        this.target = target;
    }

    @Override
    public boolean check(String k, String v) {
        BiasFilter.setBiasOffset(target, Long.parseLong(v));
        return true;
    }
}
