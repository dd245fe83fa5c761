/*
 * Keeps at most one detector per concrete class and switches them together through a boolean
 * subject, with a per-class enable map deciding which ones a true value starts. Emitting true
 * starts each enabled detector and stops each disabled one; emitting false stops them all. start()
 * builds a fresh subject, whose new subscription first receives the default false, then emits
 * true; stop() stops every detector and disposes the subscription.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompositeDetector implements ICompositeDetector {

    /**
     * Keyed by runtime class, so putting a second detector of the same class replaces the existing
     * entry.
     */
    public final Map<Class<? extends Detector>, Detector> detectorList = new ConcurrentHashMap<>();
    public final Map<Class<? extends Detector>, Boolean> enablesMap = new ConcurrentHashMap<>();
    public Disposable disposable;
    public BehaviorSubject<Boolean> isActive;

    public CompositeDetector(){
        initVars();
        initSubscriber();
    }

    @Override
    public void add(Detector detector) {
        // Starts the detector at once, whatever the current active value is.
        detector.start();
        synchronized (detectorList) {
            detectorList.put(detector.getClass(), detector);
        }
    }

    @Override
    public void addAll(Collection<Detector> list) {
        synchronized (detectorList) {
            for (Detector detector : list) {
                // Unlike add, these entries are not started here; they start on the next true
                // emission.
                detectorList.put(detector.getClass(), detector);
            }
        }
    }

    @Override
    public void removeAll() {
        synchronized (detectorList) {
            // This also disposes the subscription, so start() is needed before emissions act on
            // detectors again.
            stop();
            detectorList.clear();
        }
    }

    @Override
    public void setEnableMap(Map<Class<? extends Detector>, Boolean> map) {
        synchronized (detectorList) {
            enablesMap.putAll(map);
            // Re-emitting the current value makes the subscriber apply the new map straight away.
            // A false entry skips start and stops a detector that is already running.
            isActive.onNext(isActive.getValue());
        }
    }

    @Override
    public void start() {
        initVars();
        initSubscriber();
        isActive.onNext(true);
    }

    @Override
    public void stop() {
        for (Detector detector : detectorList.values()) {
            detector.stop();
        }
        disposable.dispose();
    }

    private void initVars() {
        isActive = BehaviorSubject.createDefault(false);
    }

    private void initSubscriber() {
        disposable = isActive.subscribe((Boolean it) -> {
            // The subject calls this on the emitting thread, which in setEnableMap already holds
            // this reentrant monitor.
            synchronized (detectorList) {
                for (Detector detector : detectorList.values()) {
                    if (it) {
                        // detectors missing from the map are enabled by default
                        Boolean enabled = enablesMap.get(detector.getClass());
                        if (enabled == null)
                            enabled = true;

                        if (enabled)
                            detector.start();
                        else
                            detector.stop();
                    } else {
                        detector.stop();
                    }
                }
            }
        });
    }
}
