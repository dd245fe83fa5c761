/*
 * Builds a Classifier over FeatureKind with one FeatureEvaluator per kind plus one
 * AlwaysTrueEvaluator, each registered under a string key. Each evaluator holds a reference back
 * to this classifier. configureFeatures passes a key list on to the inherited loadKeys.
 */
package org.cyvadex.ios.nav.motion.classification;

import java.util.List;

public class FeatureClassifier extends Classifier<FeatureKind>{

	public FeatureClassifier() {
		// Default sizing passes 100 as input and 10 as depth.
		this(100,10);
	}
	
	public FeatureClassifier(final int input, final int depth) {
		super(input,depth);
		// Registration follows the order of FeatureKind.values(), keyed by each kind's label.
		for (FeatureKind k : FeatureKind.values()) {
			add(k.toString(),new FeatureEvaluator(this,k));
		}
		// The catch-all evaluator is registered after every per-kind one.
		add(strings[1],new AlwaysTrueEvaluator(this));
	}
	
	public final boolean configureFeatures(final List<String> types) {
		return super.loadKeys(strings[0], types);
	}
	
	private static final String[] strings;
	static {
		strings = new String[2];
		strings[0] = decode("");
		strings[1] = decode("");
	}

	// Strings are stored XOR-masked with a five-position repeating pattern.
	private static String decode(final String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Position i uses mask(i % 5); for example, index 7 uses mask(2).
			chars[i] = (char) (chars[i] ^ mask(i % 5));
		}
		return new String(chars).intern();
	}

	private static int mask(final int position) {
		switch (position) {
		case 0: return 71;
		case 1: return 67;
		case 2: return 104;
		case 3: return 98;
		default: return 62;
		}
	}
	
}
