/*
 * Pairs a position with the locator that produced it, a score and a rank; candidates order by
 * score, and the static accessors read or write the fields of a given instance.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.Position3D;

/** 
 * Класс Candidate хранит позицию, полученную от локатора,
 * вместе с её оценкой и рангом
 */
public class Candidate implements Comparable<Candidate> {
	
	public final AbstractPositionLocator locator;
	public final Position3D position;
	public float score,rank;
	
	public Candidate(final AbstractPositionLocator locator, final Position3D position, final float r) {
		this.locator = locator;
		this.position = position;
		this.score = r;
		// Rank stays NaN until setRank is called.
		this.rank = Float.NaN;
	}
	
	public static void setScore(final Candidate complex, final float score) {
		complex.score = score;
	}

	public static Position3D getPosition(final Candidate complex) {
		return complex.position;
	}

	public static void setRank(final Candidate complex, final float rank) {
		complex.rank = rank;
	}

	public static float getScore(final Candidate complex) {
		return complex.score;
	}

	public static float getRank(final Candidate complex) {
		return complex.rank;
	}

	@Override
	public int compareTo(Candidate c) {
		// Ascending by score, so 0.4 sorts before 0.9. A NaN score fails both tests and so
		// compares equal to every candidate.
		if(this.score > c.score) {
			return 1;
		}
		return this.score < c.score ? -1 : 0;
	}
	
}
