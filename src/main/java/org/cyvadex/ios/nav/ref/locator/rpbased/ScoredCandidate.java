/*
 * Holds three scores tied to a WiFiFingerprintLocator and orders instances by the first score
 * alone, highest first.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

public class ScoredCandidate implements Comparable<ScoredCandidate>{
	public final WiFiFingerprintLocator owner;
	public float score, scoreB, scoreC;

	public ScoredCandidate(WiFiFingerprintLocator owner, float score, float scoreB, float scoreC) {
		this.owner = owner;
		this.score = score;
		this.scoreB = scoreB;
		this.scoreC = scoreC;
	}
	
	@Override
	public int compareTo(ScoredCandidate p) {
		// For example, this.score 1 and p.score 3 give a difference of 2, so compareTo returns 1
		// and this sorts after p; a NaN difference returns 0.
		float score = p.score - this.score;
		return score > .0f ? 1 : (score < .0f ? -1 : 0);
	}
}
