/*
 * Keeps every non-NaN value added and reports their median by sorting a copy on each getValue
 * call.
 */
package org.cyvadex.ios.nav.tool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WindowedMedian implements WindowedStatistic {
    public final int capacity;
    public final List<Double> values = new ArrayList<Double>();

    public WindowedMedian() {
        super();
        // A capacity of 0 tells add never to evict, so the list grows until clear.
        this.capacity = 0;
    }

    @Override
    public final double getValue() {
        if (values.isEmpty()) return Float.NaN;
        Double[] sorted = values.toArray(new Double[values.size()]);
        Arrays.sort(sorted);
        // For an even count the two middle values are averaged, so [1,3,5,7] gives 4. An odd count
        // takes the middle value, so [1,3,5] gives 3.
        if (sorted.length >= 2 && sorted.length % 2 == 0) {
            return (sorted[sorted.length / 2 - 1] + sorted[sorted.length / 2]) / 2.0;
        }
        return sorted[sorted.length / 2];
    }

    @Override
    public final void add(double value) {
        if (Double.isNaN(value)) return;
        if (capacity != 0 && values.size() == capacity) {
            values.remove(0);
        }
        values.add(value);
    }

    @Override
    public final void clear() {
        values.clear();
    }
}
