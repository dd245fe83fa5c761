package org.cyvadex.ios.nav.tool;

public interface WindowedStatistic {
    double getMedian();
    void add(double value);
    void clear();
}
