/*
 * Contract for a group of detectors that can be added, cleared, enabled per class, and started or
 * stopped together.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors;

import java.util.Collection;
import java.util.Map;

public interface ICompositeDetector {

    void add(Detector detector);

    void addAll(Collection<Detector> list);

    void removeAll();

    void setEnableMap(Map<Class<? extends Detector>, Boolean> map);

    void start();

    void stop();
}
