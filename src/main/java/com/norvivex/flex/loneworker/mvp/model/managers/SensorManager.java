/*
 * Collects alarms from the detectors built by the factory into one stream and gates that stream
 * with pause tags. Each detector gets a callback that pushes its event into eventSubject, and
 * subscribers of getEventObservable receive it only while no tag is paused. Detectors exist only
 * after init adds and starts them; stop and start then toggle the same set.
 */
package com.norvivex.flex.loneworker.mvp.model.managers;

import android.util.Log;

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType;
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties;
import com.norvivex.flex.loneworker.mvp.model.detectors.CompositeDetector;
import com.norvivex.flex.loneworker.mvp.model.detectors.ICompositeDetector;
import com.norvivex.flex.loneworker.mvp.model.detectors.IDetectorFactory;
import com.norvivex.flex.loneworker.mvp.model.detectors.SensorEventCallback;
import com.norvivex.flex.loneworker.mvp.model.managers.base.LwpEventManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public class SensorManager implements LwpEventManager {

    public static final String TAG = SensorManager.class.getSimpleName();
    public IDetectorFactory detectorFactory;
    /**
     * PublishSubject delivers only events raised after a subscriber joins.
     */
    public PublishSubject<EmergencyEventType> eventSubject = PublishSubject.create();
    /**
     * resume stores false instead of removing the tag; e.g. pause(1), pause(2), resume(1) leaves
     * {1=false, 2=true}, and events stay blocked until resume(2).
     */
    public final Map<Integer, Boolean> pauseMap = new HashMap<>();
    public ICompositeDetector compositeDetector;

    public SensorManager(IDetectorFactory detectorFactory) {
        this.detectorFactory = detectorFactory;
        compositeDetector = new CompositeDetector();
    }

    @Override public Observable<EmergencyEventType> getEventObservable() {
        // The check runs per event, so events raised while paused are dropped, not delayed.
        return eventSubject.filter(__ -> {
            for (Boolean pause : pauseMap.values()) {
                if (pause) return false;
            }
            return true;
        });
    }

    @Override public void init(LwpUserProperties user) {
        Log.d(TAG, "init() called with: user = [" + user + "]");
        // Clearing first keeps repeated init calls from stacking the old user's detectors under
        // the new ones.
        if (compositeDetector != null) compositeDetector.removeAll();
        addSensors(user);
        compositeDetector.start();
    }

    @Override public void stop() {
        Log.d(TAG, "stop() called");
        compositeDetector.stop();
    }

    @Override public void start() {
        Log.d(TAG, "start() called");
        compositeDetector.start();
    }

    private void addSensors(LwpUserProperties user) {
        Log.d(TAG, "addSensors() called with: user = [" + user + "]");
        SensorEventCallback eventCallback = type -> eventSubject.onNext(type);
        compositeDetector.addAll(detectorFactory.getDetectors(user, eventCallback));
    }

    @Override public void pause(int tag) {
        Log.d(TAG, "pause tag=" + tag);
        pauseMap.put(tag, true);
    }

    @Override public void resume(int tag) {
        Log.d(TAG, "resume tag=" + tag);
        pauseMap.put(tag, false);
    }
}
