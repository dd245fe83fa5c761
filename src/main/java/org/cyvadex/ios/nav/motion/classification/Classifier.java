package org.cyvadex.ios.nav.motion.classification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Evaluator;
import org.cyvadex.ios.common.Ranking;
import org.cyvadex.ios.common.ResultListener;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.tool.RingQueue;

/**
 * Classifies windows of sensor data by rules of named evaluators.
 * <ul>
 * <li>{@link #loadKeys} names the inputs: input i keeps, in a ring of the input size, the samples whose data class has
 * the i-th simple name (the features read acceleration at 0, gyroscope at 1, magnetic field at 2).</li>
 * <li>{@link #add} names the evaluators; {@link #load} reads the rules: each the names of up to depth evaluators,
 * separated by blanks, that must all hold in turn (the last one usually records a label by {@link #record}).</li>
 * <li>{@link #classify} tells every evaluator of the rules how many samples came in since the last round, applies the
 * rules to the windows and hands the ranking of the recorded labels to the listeners.</li>
 * </ul>
 */
public class Classifier<T> extends org.cyvadex.ios.common.startup.AbstractService {

	public static final Logger log = Logger.getLogger(Classifier.class);

	/** Samples each input window keeps. */
	public final int inputSize;
	/** Most evaluators a rule may chain. */
	public final int depth;
	public final Map<String, Evaluator<T, Data, ?>> evaluators = new LinkedHashMap<String, Evaluator<T, Data, ?>>();
	public final List<List<Evaluator<T, Data, ?>>> rules = new ArrayList<List<Evaluator<T, Data, ?>>>();
	public final List<String> inputs = new ArrayList<String>();
	public final List<RingQueue<Data>> windows = new ArrayList<RingQueue<Data>>();
	public int[] newSamples = new int[0];
	public int sequence;
	public final List<T> recorded = new ArrayList<T>();
	public Ranking<T> last;
	public final List<ResultListener<T>> listeners = new ArrayList<ResultListener<T>>();

	public Classifier(int inputSize, int depth) {
		this.inputSize = inputSize;
		this.depth = depth;
	}

	public synchronized void add(String name, Evaluator<T, Data, ?> evaluator) {
		evaluators.put(name, evaluator);
	}

	/**
	 * @param key the name of the input list, for the log
	 * @param names simple names of the inputs' data classes, in input order
	 * @return whether every input is named
	 */
	public synchronized boolean loadKeys(String key, List<String> names) {
		inputs.clear();
		windows.clear();
		for (final String name : names) {
			if (name == null || name.trim().isEmpty()) {
				log.warn(key + ": " + inputs.size());
				return false;
			}
			inputs.add(name.trim());
			windows.add(new RingQueue<Data>(inputSize));
		}
		newSamples = new int[inputs.size()];
		return !inputs.isEmpty();
	}

	/** @return how many of the rules were read (a rule naming an unknown evaluator, or too many, is left out) */
	public synchronized int load(List<String> ruleList) {
		int loaded = 0;
		for (final String rule : ruleList) {
			final List<Evaluator<T, Data, ?>> chain = new ArrayList<Evaluator<T, Data, ?>>();
			for (final StringTokenizer names = new StringTokenizer(rule); names.hasMoreTokens();) {
				chain.add(evaluators.get(names.nextToken()));
			}
			if (!chain.isEmpty() && chain.size() <= depth && !chain.contains(null)) {
				rules.add(chain);
				loaded++;
			}
		}
		return loaded;
	}

	/** Starts the windows empty. */
	public synchronized void build() {
		for (final RingQueue<Data> window : windows) {
			window.clear();
		}
		newSamples = new int[inputs.size()];
	}

	/** Adds the samples to the windows of their inputs; samples of no input are left out. */
	public synchronized void addAll(Collection<? extends Data> samples) {
		for (final Data sample : samples) {
			final int input = sample == null ? -1 : inputs.indexOf(sample.getClass().getSimpleName());
			if (input >= 0) {
				windows.get(input).add(sample);
				newSamples[input]++;
			}
		}
	}

	/** Records a label for the ranking of the current round. */
	public synchronized void record(T label) {
		recorded.add(label);
	}

	/** @return the ranking of the labels the rules recorded, or null when no rule held */
	public synchronized Ranking<T> classify() {
		sequence++;
		final List<Collection<? extends Data>> data = new ArrayList<Collection<? extends Data>>(windows);
		for (final List<Evaluator<T, Data, ?>> chain : rules) {
			for (final Evaluator<T, Data, ?> evaluator : chain) {
				evaluator.newDataAvailable(sequence, newSamples);
			}
		}
		newSamples = new int[inputs.size()];
		recorded.clear();
		for (final List<Evaluator<T, Data, ?>> chain : rules) {
			for (final Evaluator<T, Data, ?> evaluator : chain) {
				if (!Boolean.TRUE.equals(evaluator.evaluate(last, data))) {
					break;
				}
			}
		}
		if (recorded.isEmpty()) {
			return null;
		}
		last = new Ranking<T>(new ArrayList<T>(recorded));
		for (final ResultListener<T> listener : new ArrayList<ResultListener<T>>(listeners)) {
			listener.onResult(last);
		}
		return last;
	}

	public synchronized void addListener(ResultListener<T> listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeListener(ResultListener<T> listener) {
		listeners.remove(listener);
	}
}
