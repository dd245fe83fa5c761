/*
 * Pairs a reference point with a float score held in distance and orders candidates by that score.
 * It prints as the label text followed by the point's Id, a comma, the score and a closing
 * parenthesis.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.nav.ref.ReferencePoint;

/**
 * This class will be used for passing calculation information in locator
 */
public class LocatorCandidate implements Candidate {

  /**
   * the candidate point
   */
  public ReferencePoint point;
  
  /**
   * Starts at positive infinity, so an unscored candidate sorts after every candidate with a
   * finite score.
   */
  public float distance;
  
  public static final String label;
  
  /**
   * decodes the label text
   */
  static {
    String temp = 
      ""
    ;
    
    char[] buff;
    char ch;
    int i=0;
    buff = temp.toCharArray();
    while(i < buff.length){
      ch = buff[i];
      // The same repeating five-key XOR as the other decoders, applied once to the single label
      // text.
      switch (i%5) {
        case 0 : ch = (char) (ch ^ 40); 
          break;
        case 1 : ch = (char) (ch ^ 125); 
          break;
        case 2 : ch = (char) (ch ^ 118); 
          break;
        case 3 : ch = (char) (ch ^ 68); 
          break;
        case 4 : ch = (char) (ch ^ 100); 
          break;
      }
      buff[i]  = ch;
      ++i;
    }
    temp = new String(buff).intern();
    label = temp;
  }
  
  public LocatorCandidate(){
    super();
    distance = Float.POSITIVE_INFINITY;
  }
  
  @Override
  public final ReferencePoint getPoint() {
    return point;
  }

  @Override
  public final void setScore(float value) {
    distance = value;
  }

  @Override
  public final void setPoint(ReferencePoint data) {
    this.point = data;
  }

  @Override
  public final float getScore() {
    return distance;
  }

  @Override
  public final int compareTo(Candidate o) {
    // Signum yields -1, 0 or 1; for example, scores 2.5 and 4.0 give -1. Two unscored candidates
    // give infinity minus infinity, which is NaN, and NaN casts to 0, so they compare equal.
    return (int) Math.signum(this.distance - o.getScore());
  }
  
  @Override
  public final String toString(){
    StringBuffer result = new StringBuffer();
    result.append(label);
    // The point must be set before toString is called, because its Id is read directly.
    result.append(getPoint().Id);
    result.append(",");
    result.append(this.distance);
    result.append(")");
    return result.toString();
  }

}
