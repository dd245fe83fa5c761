/*
 * Extends the site locator so that an owning dual-source locator takes part in each step: stopping
 * resets the owner, and connecting starts it. Readiness checks and fused-position requests go
 * through the owner's primary and secondary tracks, unless the owner reports its source failed, in
 * which case the plain site-locator behavior is used. During a readiness check, the sensor
 * source's average becomes the secondary track's position and a copy of it becomes the primary
 * position; when diagnostics reject the pair, the secondary track's position is fed back through
 * locate.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.Position3D;

public class LoggingSiteLocator extends SiteLocator {
	public static final String message = decode( "" );
	public final DualSourceLocator owner;

	private static String decode( String s ) {
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int k = i % 5;
			cs[i] = (char) (cs[i] ^ (k == 0 ? 86 : k == 1 ? 121 : k == 2 ? 33 : k == 3 ? 27 : 62));
		}
		return new String(cs).intern();
	}

	public LoggingSiteLocator(DualSourceLocator l) {
		super();
		owner = l;
	}

	@Override
    public void stopWorker() {
    	DualSourceLocator.reset(owner);
        super.stopWorker();
    }

	@Override
    public void setConnections( PositionSource source, LocationHost host ) {
        super.setConnections( source, host );
        DualSourceLocator.start(owner);
       
    }	

	@Override
	public boolean isReady() {
		if ( DualSourceLocator.isSourceFailed( owner)) {
			return super.isReady();
		}
		DualSourceLocator.getSecondaryTrack(owner)
		.setPosition(DualSourceLocator.getSensorSource(owner)
				.averageOf( null ));
		DualSourceLocator.setPrimaryPosition(owner,
				new Position3D(
				DualSourceLocator.getSecondaryTrack(owner).getPosition())) ;
		secondary.replace( DualSourceLocator.getSensorSource(owner), 
				DualSourceLocator.getSecondaryTrack(owner) );
		// Diagnostics are optional; with none set, the two positions are never compared and
		// nothing is reported.
		if ((null != DualSourceLocator.getDiagnostics(
				owner)) && ( !DualSourceLocator.getDiagnostics(
				owner).shouldUpdate(
				DualSourceLocator.getPrimaryPosition(owner),
				DualSourceLocator.getSecondaryPosition(owner)))) {
			// the positions disagree: report it and take the secondary track
			DualSourceLocator.getDiagnostics(owner).markNow();
			DualSourceLocator.getLogger().info(message);
			isPaused();
		}
		// The secondary state is reset and the caches refreshed only when the owner says the
		// primary position is fresh; the result needs both that freshness and the base readiness.
		boolean ready = DualSourceLocator.isPrimaryFreshFor(owner);
		if ( ready ) {
			secondary.reset();
			if ( ! DualSourceLocator.getSensorSource(owner).isStarted() ) {
				secondary.replace( DualSourceLocator.getSensorSource(owner), 
						DualSourceLocator.getSecondaryTrack(owner) );
			}
			updateSources();
		}
		return super.isReady() && ready;
	}
	
	@Override
	public boolean isPaused() {
		// Relocates and returns true only for a non-null secondary-track position whose valid flag
		// is set; otherwise nothing changes.
		if (null != DualSourceLocator.getSecondaryTrack(
				owner).getPosition() &&
				DualSourceLocator.getSecondaryTrack(
						owner).getPosition().valid) {
			locate( DualSourceLocator.getSecondaryTrack(
					owner).getPosition());
			return true;
		}
		return false;
	}

	@Override
	public Position3D computeFusedPosition() {
		if ( DualSourceLocator.isSourceFailed( owner)) {
			return super.computeFusedPosition();
		}
		if  ( ! DualSourceLocator.getSensorSource(owner).isStarted() ) {
			secondary.replace( DualSourceLocator.getSensorSource(owner), 
					DualSourceLocator.getSecondaryTrack(owner) );
		}
		// The base weighted average of the two caches becomes the primary track's position before
		// the owner computes the final result.
		DualSourceLocator.getPrimaryTrack(owner)
			.setPosition(super.computeFusedPosition());
		return owner.locate();
	}
}
