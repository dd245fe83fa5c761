package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Simple mutable state holder with a flag, a float value, a timestamp and a
 * counter.
 */
public class TrackerState {

    /** Boolean flag, initially {@code false} */
    public boolean ready;

    /** Float payload */
    public float value;

    /** Millisecond timestamp */
    public long timestamp;

    /** Counter */
    public int count;

    /**
     * Default constructor – initialises all fields to a "no signal" baseline.
     */
    public TrackerState() {
        super();
        int counter = AbstractService.flowCounter;
        ready = false;
        value = 0.0f;
        timestamp = 0L;
        count = 0;
        if (AbstractService.flowFlag != 0) {
            counter++;
            AbstractService.flowCounter = counter;
        }
    }
}
