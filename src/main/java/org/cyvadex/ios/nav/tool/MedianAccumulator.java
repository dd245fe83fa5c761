package org.cyvadex.ios.nav.tool;

public interface MedianAccumulator {
    double getMedian();
    void add(double value);
    void clear();
}
