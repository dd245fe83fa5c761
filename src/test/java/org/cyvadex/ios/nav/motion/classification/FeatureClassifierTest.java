package org.cyvadex.ios.nav.motion.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.cyvadex.ios.common.Ranking;
import org.cyvadex.ios.common.ResultListener;
import org.cyvadex.ios.nav.data.AccelerationData;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.GyroData;
import org.cyvadex.ios.nav.motion.classification.feature.AverageAboveLine;
import org.cyvadex.ios.nav.motion.classification.feature.SustainedMotionCounter;
import org.cyvadex.ios.nav.motion.classification.feature.VarianceAverageGate;
import org.cyvadex.ios.nav.motion.classification.feature.VarianceInBandBelowLine;
import org.cyvadex.ios.nav.tool.RingQueue;
import org.junit.Test;

/**
 * Motion classified from accelerometer windows as the classifier service sets it up: the features on the windows of
 * the inputs (acceleration, gyroscope, magnetic field), rules that lead from a feature to a motion label, and the
 * ranking of the labels handed to the listeners. The label and feature names of the service are hidden (empty)
 * strings, so the test names them itself.
 */
public class FeatureClassifierTest {

	private static final double[] X = { 0, 200 }, Y = { 16, 0 };

	private static List<Data> samples(int count, short... z) {
		List<Data> list = new ArrayList<Data>();
		for (int i = 0; i < count; i++) {
			list.add(new AccelerationData((short) 0, (short) 0, z[i % z.length], i / 50f));
		}
		return list;
	}

	@Test
	public void classifiesStillAndMovingWindows() {
		FeatureClassifier classifier = new FeatureClassifier();
		classifier.add("moving", new AverageAboveLine(20, X, Y));
		classifier.add("still", new VarianceInBandBelowLine(20, X, Y, new double[] { Double.NEGATIVE_INFINITY, 0.05 }));
		classifier.add("walking", new FeatureEvaluator(classifier, FeatureKind.kindB));
		classifier.add("standing", new FeatureEvaluator(classifier, FeatureKind.kindA));
		assertTrue(classifier.configureFeatures(Arrays.asList("AccelerationData", "GyroData", "MFSData")));
		assertEquals(2, classifier.load(Arrays.asList("moving walking", "still standing", "still unknown")));
		classifier.build();
		final List<Ranking<FeatureKind>> results = new ArrayList<Ranking<FeatureKind>>();
		ResultListener<FeatureKind> listener = results::add;
		classifier.addListener(listener);

		classifier.addAll(samples(30, (short) 10));
		assertSame(FeatureKind.kindA, classifier.classify().getBest());

		// swinging acceleration: its variance puts the average above the line
		classifier.addAll(samples(30, (short) 25, (short) -5));
		classifier.addAll(Arrays.asList(new GyroData((short) 1, (short) 2, (short) 3, 0f)));
		Ranking<FeatureKind> moving = classifier.classify();
		assertSame(FeatureKind.kindB, moving.getBest());
		assertEquals(1, moving.getKeys().size());
		assertEquals(1, classifier.windows.get(1).size());
		assertEquals(2, results.size());
		assertSame(moving, results.get(1));

		classifier.removeListener(listener);
		classifier.addAll(samples(30, (short) 10));
		assertSame(FeatureKind.kindA, classifier.classify().getBest());
		assertEquals(2, results.size());
		assertFalse(classifier.configureFeatures(Arrays.asList("AccelerationData", "")));
	}

	@Test
	public void sustainedMotionCountsEachSampleOnce() {
		RingQueue<Data> queue = new RingQueue<Data>(10);
		queue.addAll(samples(3, (short) 1));
		List<Collection<? extends Data>> window = new ArrayList<Collection<? extends Data>>();
		window.add(queue);
		SustainedMotionCounter counter = new SustainedMotionCounter(5, 5);
		counter.newDataAvailable(1, new int[] { 3 });
		assertFalse(counter.evaluate(null, window));
		// no new samples: the three are not counted again
		assertFalse(counter.evaluate(null, window));
	}

	@Test
	public void gateGrantsItsHitsOnEveryActivation() {
		// no line and no band: every window triggers
		VarianceAverageGate gate = new VarianceAverageGate(7, null, null, null, 2);
		Ranking<FeatureKind> h = new Ranking<FeatureKind>(Arrays.asList(FeatureKind.kindH));
		for (int activation = 0; activation < 2; activation++) {
			gate.onResult(h);
			assertTrue(gate.evaluate(h, null));
			assertTrue(gate.evaluate(h, null));
			assertFalse(gate.evaluate(h, null));
		}
	}
}
