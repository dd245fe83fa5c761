package org.cyvadex.ios.common;

import java.util.Collection;
import java.util.List;

/**
 * Interface for evaluating a {@link Ranking} against collections of data inputs.
 *
 */
public interface Evaluator<L, E, T> {

    T evaluate(Ranking<L> ranking, List<Collection<? extends E>> elems);

	void newDataAvailable(int id, int[] data);
}
