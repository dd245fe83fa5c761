package org.cyvadex.ios.nav.ref.locator.montecarlo;

import org.cyvadex.ios.nav.pos.Position3D;

// Particle for Particle Filtering.
/**
 * Best guess for current location and orientation.
 *
 */
public class MotionState extends Position3D {
    public static final long serialVersionUID = 1L;
    public float heading;
    /** Set on an estimate computed from the particles. */
    public boolean computed;
    public static boolean debugMode = false;

    public MotionState(Position3D location) {
        this(location, 0f);
    }

    public MotionState(Position3D location, float heading) {
        super(location);
        this.heading = heading;
    }

    public MotionState(MotionState rhs) {
        super(rhs);
        this.heading = rhs.getHeading();
    }

    public final float getHeading() {
        return this.heading;
    }

    public final void setHeading(float heading) {
        this.heading = heading;
    }

}
