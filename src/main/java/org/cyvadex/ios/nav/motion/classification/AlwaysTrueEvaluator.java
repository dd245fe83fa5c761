/*
 * An Evaluator for FeatureKind rankings that ignores its inputs: evaluate answers true for any
 * ranking and data, and newDataAvailable does nothing.
 */
package org.cyvadex.ios.nav.motion.classification;

import java.util.Collection;
import java.util.List;

import org.cyvadex.ios.common.Evaluator;
import org.cyvadex.ios.common.Ranking;
import org.cyvadex.ios.nav.data.Data;

public class AlwaysTrueEvaluator implements Evaluator<FeatureKind,Data,Boolean>{
	private final FeatureClassifier classifier;
	
	public AlwaysTrueEvaluator(final FeatureClassifier classifier) {
		this.classifier = classifier;
	}

	@Override
	public Boolean evaluate(Ranking<FeatureKind> source,
			List<Collection<? extends Data>> data) {
		// Neither argument is dereferenced, so even null source or data yields true.
		return true;
	}

	@Override
	public void newDataAvailable(final int labelIndex, final int[] labels) {
		// not used		
	}

}
