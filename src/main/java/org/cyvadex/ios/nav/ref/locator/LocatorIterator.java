/*
 * Walks a locator's measurement list and returns each candidate's position, keeping the last
 * candidate so that its score and pending rank can be read or changed. Calls that change scores or
 * membership clear the parent's normalized flag, so the parent's next clear() renormalizes. Ranks
 * are only stored here and wait for the parent's advance().
 */
package org.cyvadex.ios.nav.ref.locator;

import java.util.Iterator;
import java.util.Objects;

import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Iterator over a locator's measurements and their scores
 *
 * @param <T> source position type
 */
public class LocatorIterator<T extends Position3D> implements SampleIterator<T> {

    /**
     * Backed by the parent's live ArrayList, so adding samples to the parent mid-iteration makes
     * the next call throw ConcurrentModificationException.
     */
    public final Iterator<Candidate> measurementIterator;
    public final AbstractPositionLocator<T> parent;
    /**
     * Last candidate returned by next; it is null before the first call, so getValue returns NaN
     * and the setters do nothing.
     */
    public Candidate current;

    public LocatorIterator(AbstractPositionLocator<T> parent) {
        this.parent = parent;
        this.measurementIterator = AbstractPositionLocator.getMeasurements(parent).iterator();
    }

    @Override
    public boolean hasNext() {
        return measurementIterator.hasNext();
    }

    @Override
    public T next() {
        current = measurementIterator.next();
        return (T) Candidate.getPosition(current);
    }

    @Override
    public void remove() {
        measurementIterator.remove();
        // Removing a candidate changes the score total, so normalization must be redone.
        AbstractPositionLocator.setDirty(parent, false);
    }

    @Override
    public float getValue() {
        if (Objects.nonNull(current)) return Candidate.getScore(current);
        return Float.NaN;
    }

    @Override
    public void setValue(float weight) {
        // NaN or negative weights are dropped silently, matching the check in addSample.
        if (!Objects.nonNull(current) || Float.isNaN(weight) || weight < 0) return;
        Candidate.setScore(current,weight);
        AbstractPositionLocator.setDirty(parent, false);
    }

    @Override
    public void adjust(float ranking) {
        if (!Objects.nonNull(current) || Float.isNaN(ranking) || ranking < 0.) return;
        Candidate.setRank(current,ranking);
    }
}
