/*
 * An Evaluator bound to one FeatureKind that reports that kind to its FeatureClassifier through
 * record on each evaluation and then returns true, ignoring the data.
 */
package org.cyvadex.ios.nav.motion.classification;

import java.util.Collection;
import java.util.List;

import org.cyvadex.ios.common.Evaluator;
import org.cyvadex.ios.common.Ranking;
import org.cyvadex.ios.nav.data.Data;

public class FeatureEvaluator implements Evaluator<FeatureKind,Data,Boolean>{
	private final FeatureKind feature;
	private final FeatureClassifier classifier;
	
	public FeatureEvaluator(final FeatureClassifier classifier, final FeatureKind feature) {
		this.classifier = classifier;
		this.feature = feature;
	}

	@Override
	public Boolean evaluate(final Ranking<FeatureKind> source, final List<Collection<? extends Data>> data) {
		// The kind is recorded before returning, so every evaluate call reaches the classifier
		// even though the answer never varies.
		classifier.record(feature);
		return true;
	}
	
	@Override
	public void newDataAvailable(final int labelIndex, final int labels[]) {
		// Not used.
	}

}
