/*
 * Lets configuration set the particle count of a ParticleFilter. check parses every value as an
 * int, whatever the key, and always reports it as handled.
 */
package org.cyvadex.ios.nav.ref.locator.montecarlo;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ParticleFilterConfigListener
implements ValueChecker
{
    public final ParticleFilter filter;

    public ParticleFilterConfigListener(final ParticleFilter movable)
    {
        this.filter = movable;
    } // end of ParticleFilterConfigListener(ParticleFilter)

    @Override
    public boolean check(final String key, final String keyvalue)
    {
        // A non-numeric value throws NumberFormatException before the count changes.
        ParticleFilter.setParticleCount(this.filter, Integer.parseInt(keyvalue));

        return true;
    } // end of checkKey(String, String)
} // end of ParticleFilterConfigListener
