/*
 * Per-MAC state kept by AccessPointCollector: the strongest RSSI, where it was seen, how often the
 * MAC was seen, and how many records lie near it.
 */
package org.cyvadex.ios.nav.ref.locator.apposbased;

public class SignalRecord {
  public final AccessPointCollector collector;

  public float rssi;
  public float[] position;
  public int count;
  // number of records nearby, counted by AccessPointCollector
  public int hits;

  public SignalRecord(AccessPointCollector acc, float rssi, float[] pos) {
    collector = acc;
    this.rssi = Float.MIN_VALUE;
    count = 1;
    // Starts at -1 because the neighbour count also matches each record with itself.
    hits = -1;
    position = new float[2];
    this.rssi = rssi;
    // A null position gives a two-element array of -1 and -1. Otherwise the array has pos's
    // length, and a third coordinate is copied only when there are exactly three.
    if (pos != null) {
      position = new float[pos.length];
      position[0] = pos[0];
      position[1] = pos[1];
      if( pos.length==3 )
        position[2] = pos[2];
    }
    else {
      position[0] = -1;
      position[1] = -1;
    }
  }
}
