/*
 * A contract for a statistic fed one value at a time, read through getValue and reset by clear.
 */
package org.cyvadex.ios.nav.tool;

public interface WindowedStatistic {
    double getValue();
    void add(double value);
    void clear();
}
