package org.cyvadex.ios.nav.tool;

/**
 * Orderable wrapper around a {@link TimedBuffer} entry.
 *
 * <p>Ordering is by {@code primaryKey} descending (higher primary key ranks first).
 * Ties are broken by {@code secondaryKey} descending.</p>
 */
public class RankedEntry implements Comparable {

    public double weight;
    public TimedBuffer entry;
    public final AppConfig owner;

    /** Primary key taken from the entry's buffer */
    public int primaryKey;
    /** Secondary key taken from the entry's buffer */
    public double secondaryKey;

    /**
     * Compare by primaryKey descending; break ties by
     * secondaryKey descending.
     */
    @Override
    public int compareTo(Object o) {
        RankedEntry other = (RankedEntry) o;
        // Primary: descending primary key
        int result = other.primaryKey - this.primaryKey;
        if (result != 0) {
            return result;
        }
        // Tie-break: descending secondary key
        double tie = other.secondaryKey - this.secondaryKey;
        if (tie > 0) {
            return 1;
        } else if (tie < 0) {
            return -1;
        }
        return 0;
    }

    public RankedEntry(AppConfig owner, TimedBuffer entry) {
        super();
        this.owner = owner;
        this.entry = entry;
        primaryKey = entry.buffer.getCount();
        secondaryKey = entry.buffer.getMean();
    }
}
