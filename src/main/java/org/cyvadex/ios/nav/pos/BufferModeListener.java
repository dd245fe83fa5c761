/*
 * Reacts to changes of the interpolation-mode setting for one PositionHistory. It builds the named
 * Interpolator and records whether that interpolator is a PositionListener. When it is one, it
 * rebuilds that listener from the current samples, then installs the new interpolator on the
 * history.
 */
package org.cyvadex.ios.nav.pos;

import org.cyvadex.ios.common.conf.PropertyValidator;

/**
 * Property callback for configuring interpolation mode
 * 
 */
public class BufferModeListener implements PropertyValidator {
    public final PositionHistory owner;

    public BufferModeListener(PositionHistory owner) {
        this.owner = owner;
    }

    @Override
    public boolean check(java.lang.String firstpart, java.lang.String lastpart) {
        // A name the factory does not recognise gives null, which fails the instanceof test, so
        // interpolating is cleared and the history's interpolator becomes null.
        Interpolator newone = InterpolatorFactory.create(lastpart);

        boolean wantListener = newone instanceof PositionListener;

        PositionHistory.setInterpolating(owner, wantListener);

        if (wantListener) {
            // The rebuild holds the owner's monitor, the same lock its synchronized update and
            // reset take, so the samples array is neither replaced nor written during the rebuild;
            // the offset passed is always 0.
            synchronized (owner) {
                ((PositionListener) newone).rebuild(PositionHistory
                        .getSamples(owner), 0);
            }
        }

        PositionHistory.setInterpolator(owner, newone);
        return true;
    }

    @Override
    public boolean checkPair(java.lang.String firstpart, java.lang.String lastpart) {
        Interpolator newone = InterpolatorFactory.create(lastpart);

        // Unlike check, no rebuild happens here; the flag is taken from whatever was just
        // installed.
        PositionHistory.setInterpolator(owner, newone);

        PositionHistory.setInterpolating(owner, PositionHistory.getInterpolator(owner) instanceof PositionListener);

        return true;
    }

    @Override
    public boolean validateKey(java.lang.String firstpart) {
        // Re-derives the flag from the interpolator already installed and, for a PositionListener,
        // rebuilds it from the current samples under the owner's lock.
        boolean wantListener = PositionHistory.getInterpolator(owner) instanceof PositionListener;

        PositionHistory.setInterpolating(owner, wantListener);

        if (wantListener) {
            synchronized (owner) {
                ((PositionListener) PositionHistory
                        .getInterpolator(owner)).rebuild(PositionHistory
                        .getSamples(owner), 0);
            }
        }
        return true;
    }

}
