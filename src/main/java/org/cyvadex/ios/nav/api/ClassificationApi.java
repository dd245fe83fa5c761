package org.cyvadex.ios.nav.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.app.nav.ApiConverter;
import org.app.nav.ClassificationWeight;
import org.cyvadex.ios.common.Ranking;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.ResultListener;
import org.cyvadex.ios.common.api.ApplicationInfo;
import org.cyvadex.ios.nav.api.activity.Activity;
import org.cyvadex.ios.nav.api.info.ActivityDetectionInfo;
import org.cyvadex.ios.nav.api.subscriber.ActivityTracker;
import org.cyvadex.ios.nav.motion.classification.FeatureKind;
import org.cyvadex.ios.nav.motion.classification.MotionClassifierService;

/**
 * The library's {@link ActivityDetectionInfo}: listens to the motion classifier's rankings and tells the activity
 * trackers the activity (state and quality) each ranking gives.
 */
public class ClassificationApi extends ApplicationInfo implements ActivityDetectionInfo, ResultListener<FeatureKind> {

	public static final Logger log = Logger.getLogger(ClassificationApi.class);

	public final List<ActivityTracker> trackers = new CopyOnWriteArrayList<ActivityTracker>();
	public MotionClassifierService classifier;

	public ClassificationApi() {
		super(ClassificationApi.class.getName(), "1");
	}

	@Override
	public boolean doInitialize() {
		classifier = (MotionClassifierService) RegistryHub.find(MotionClassifierService.class);
		if (classifier == null) {
			log.error(MotionClassifierService.class.getName());
			return false;
		}
		classifier.addListener(this);
		return super.doInitialize();
	}

	@Override
	public void doShutdown() {
		if (classifier != null)
			classifier.removeListener(this);
		trackers.clear();
		super.doShutdown();
	}

	@Override
	public void onResult(Ranking<FeatureKind> ranking) {
		Activity activity = ApiConverter.toActivity(new ClassificationWeight(ranking));
		for (ActivityTracker tracker : trackers)
			tracker.activityChanged(activity);
	}

	@Override
	public boolean startTrackingActivity(ActivityTracker tracker) {
		return tracker != null && trackers.add(tracker);
	}

	@Override
	public boolean stopTrackingActivity(ActivityTracker tracker) {
		return trackers.remove(tracker);
	}
}
