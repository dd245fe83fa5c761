/*
 * Keeps the most recent positions in a fixed-size ring buffer and answers position queries by
 * passing the whole buffer and the write index to the configured Interpolator. Capacity and
 * interpolator arrive through the two configuration listeners registered in the constructor. An
 * interpolator that is a PositionListener is also told about every overwrite. Buffer access goes
 * through synchronized methods on this instance, the same monitor the listeners take while
 * rebuilding.
 */
package org.cyvadex.ios.nav.pos;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.model.location.Site;

/**
 * Stores and interpolates recent positions in a ring buffer.
 */
public class PositionHistory implements PositionSource {
    /**
     * The constructor registers the buffer size and interpolation mode listeners and resets the buffer.
     * 
     */
    public PositionHistory() {
        // Each listener receives this instance, so later configuration changes call back into the
        // static setters below; reset then uses whatever capacity and interpolator are set at that
        // point.
        ConfigManager.store.putChecked(strings[3], strings[2],
                new BufferSizeListener(this));
        ConfigManager.store.putChecked(strings[1], strings[0],
                new BufferModeListener(this));
        reset();
    }

    @Override
    public synchronized Position3D getPosition() {
        Position3D result = interpolator.interpolate(samples, head);
        if (last != null && last.attributes != null) {
            // When a previous update exists and carries attributes, the result gets a new
            // AttributeStore filled from last's attributes; after reset, last is null, so nothing
            // is copied.
            result.attributes = new AttributeStore(result);
            // copy all!
            result.attributes.copyFrom(last.attributes);
        }
        return result;
    }

    @Override
    public synchronized void update(Position3D position) {
        // The listener receives the incoming position together with samples[head], the entry about
        // to be overwritten, which is the oldest once the buffer has wrapped.
        if (interpolating) {
            ((PositionListener) interpolator).updateWindow(position, samples[head]);
        }
        samples[head++] = position;
        // Wraps the write index: with capacity 4 and head 3, the write goes to index 3 and head
        // becomes 0.
        head %= samples.length;
        last = position;
    }

    @Override
    public synchronized void reset() {
        int i = 0;
        // The new array is filled with fresh default-site positions rather than nulls, so
        // interpolators see capacity non-null entries.
        Position3D[] pa = new Position3D[capacity];
        for (; i < pa.length; i++) {
            pa[i] = new Position3D(Site.getDefault());
        }
        samples = pa;
        // A listener interpolator is rebuilt from the new array at offset 0, matching head being
        // reset to 0 below.
        if (interpolating) {
            ((PositionListener) interpolator).rebuild(samples, 0);
        }
        head = 0;
        last = null;
    }

    public Position3D[] samples;
    /**
     * head is the next slot to write; last is the most recent update, or null since the last
     * reset.
     */
    public int head = 0;
    public Position3D last;
    public int capacity;
    public boolean interpolating = false;
    public Interpolator interpolator;

    /**
     * These static accessors are how BufferSizeListener and BufferModeListener read and change
     * this state; none of them takes the instance lock.
     */
    public static void setCapacity(PositionHistory positionHistory, int value) {
        positionHistory.capacity = value;
    }

    public static void setInterpolator(PositionHistory positionHistory, Interpolator interpolator) {
        positionHistory.interpolator = interpolator;
    }

    public static Interpolator getInterpolator(PositionHistory positionHistory) {
        return positionHistory.interpolator;
    }

    public static void setInterpolating(PositionHistory positionHistory, boolean value) {
        positionHistory.interpolating = value;
    }

    public static Position3D[] getSamples(PositionHistory positionHistory) {
        return positionHistory.samples;
    }

    public static final String[] strings;

    static {
        String[] values = new String[4];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        values[3] = decode("");
        strings = values;
    }

    /**
     * XOR-decodes an embedded string.
     */
    private static String decode(String s) {
        // Each character is XORed with a key chosen by index % 5 from 125, 8, 123, 21, 41; index 9
        // uses 41.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 125;
                break;
            case 1:
                key = 8;
                break;
            case 2:
                key = 123;
                break;
            case 3:
                key = 21;
                break;
            default:
                key = 41;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
