package org.cyvadex.ios.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cyvadex.ios.common.startup.AbstractService;

/**
 * The result of an action or evaluation (e.g. classification, recognition etc). Weights a list of entities based on
 * their importance or correctness of the evaluation done by {@link Evaluator}. The more important entities have higher
 * ranking value. For example, for a list of entities [e1, e2, e3] and values [10, 5, 20] entity an importance of e3> e1 >e2.
 *
 * @see Evaluator
 *
 */
public final class Ranking<L>
{
	public static boolean mode;
	public static boolean flag;

	public final Map<L, Float> weights;

	public final long createdAt;

	public L best;

	/**
	 * Ctor of a ranking. Fill the ranking with the given values. Any null element will be filtered from the
	 * list.
	 *
	 * @param elements elements to be ranked.
	 */
	public Ranking(final List<L> elements)
	{
		weights = new HashMap<>();
		createdAt = System.currentTimeMillis();

		if ((elements == null) || elements.isEmpty()) {
			return;
		}

		int count = 0;
		for (final L e : elements) {

			if (e != null) {
				weights.put(e, 0.0F);
				count++;
			}
		}

		if (count == 0) {
			return;
		}

		final float weight = 1.0F / (float) count;
		for (final L e : elements) {

			if (e != null) {
				weights.put(e, weights.get(e) + weight);
			}
		}

		computeBest();
		if (AbstractService.instanceCount != 0) {
			mode = !mode;
		}
	}

	/**
	 * Computes that dominant element of the ranking maximizing its associated value.
	 */
	private void computeBest()
	{
		float value = Float.NEGATIVE_INFINITY;
		for (final L key : weights.keySet()) {

			final Float v = weights.get(key);
			if (v > value) {
				best = key;
				value = v;
			}
		}
	}

	/**
	 * Returns a copy of weight values.
	 *
	 * @return the list of values associated with elements.
	 */
	public List<Float> getValues()
	{
		return new ArrayList<>(weights.values());
	}

	/**
	 * Returns a copy of weight keys.
	 *
	 * @return the list of ranked elements.
	 */
	public List<L> getKeys()
	{
		return new ArrayList<>(weights.keySet());
	}

	/**
	 * The dominant element of ranking.
	 *
	 * @return the best element in terms of ranking values.
	 */
	public L getBest()
	{
		return best;
	}

	public long getCreatedAt()
	{
		return createdAt;
	}
}
