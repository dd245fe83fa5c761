/*
 * Applies a new buffer size to a PositionHistory: lastpart is parsed with Integer.parseInt and
 * stored as capacity, then reset reallocates the buffer, discarding every stored sample.
 */
package org.cyvadex.ios.nav.pos;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * ValueChecker callback that resizes the position buffer
 * 
 */
public class BufferSizeListener implements ValueChecker {
    public final PositionHistory owner;

    public BufferSizeListener(PositionHistory owner) {
        this.owner = owner;
    }

    @Override
    public boolean check(java.lang.String firstpart, java.lang.String lastpart) {
        PositionHistory.setCapacity(owner, Integer.parseInt(lastpart));
        owner.reset();
        return true;
    }
}
