/*
 * Measurement record for one gps fix: time, position with hemisphere flags, speed over ground, fix
 * quality, satellite count and horizontal dilution. These fields sit on top of the motion flag
 * fields of the base pack. toString renders the base text, then the separator, then the fix values
 * in a fixed order.
 */
package org.cyvadex.ios.nav.student.hackts.boxrecorder;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.tool.trailrecorder.MotionFlagMeasurementPack;

/**
 * Plain gps data
 */
public class GpsMeasurementPack extends MotionFlagMeasurementPack {

  public static int tracing = 0;

  /**
   * Serialization id
   */
  public static final long serialVersionUID = 3614226292405391964L;

  /**
   * Separator after the values of the base class
   */
  public static final String separator;

  static {
    char[] chars = "".toCharArray();
    int length = chars.length;
    for (int k = 0; length > k; k++) {
      int pos = k % 5;
      char key;
      switch (pos) {
        case 0:
          key = 72;
          break;
        case 1:
          key = 63;
          break;
        case 2:
          key = 83;
          break;
        case 3:
          key = 88;
          break;
        default:
          key = 72;
      }
      chars[k] = (char) (chars[k] ^ key);
    }
    separator = (new String(chars)).intern();
  }

  /**
   * Fix time in milliseconds; it is the first value printed after the separator.
   */
  public long TimeMillis;

  public char Status;

  public double Latitude;

  public char NorthSouth;

  public double Longitude;

  public char WestEast;

  /**
   * Speed over the ground in km/h
   */
  public float VelocityKMH;

  public byte Quality;

  public byte NrOfSatellites;

  public float HDOP;

  public int uid;

  public int did;

  /**
   * The printed order differs from the field order: status and speed come last, after HDOP. uid
   * and did are not printed at all.
   */
  @Override
  public String toString() {
    final int myTrace = tracing;

    // The base class text comes first, so the separator marks where the gps values begin.
    String s = new StringBuffer().append(super.toString()).append(separator)

        .append(TimeMillis).append("")
        .append(Latitude).append("")
        .append(NorthSouth).append("")

        .append(Longitude).append("")
        .append(WestEast).append("")
        .append(Quality).append("")
        .append(NrOfSatellites).append("")
        .append(HDOP).append("")

        .append(Status).append("")
        .append(VelocityKMH).append("")
        .toString();

    if (myTrace != 0) {
      AbstractService.instanceCount++;
    }

    return s;
  }

}
