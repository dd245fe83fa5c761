/*
 * Replaces RSSI readings in place with entries from a calibration table, picking each entry by the
 * negated reading.
 */
package org.cyvadex.ios.nav.util;

import org.cyvadex.ios.nav.dev.MeasurementPack;

/**
 * Maps RSSI values through a calibration table
 * indexed by the negated value.
 *
 */
public abstract class SignalCalibration
{
  public static void calibrateRssi(MeasurementPack measurementPack, float[] signalCalibration)
  {
    if (measurementPack == null || signalCalibration == null)
      return;
    measurementPack.RSSI = SignalCalibration.applyTable(measurementPack.RSSI, signalCalibration);

  }

  public static float[] applyTable(float[] values, float[] table)
  {
    boolean debug = LatLon.debugMode;
    int i = 0;
    if (debug || i < values.length)
    {
      do
      {
        // Truncation makes -70.6 pick index 70, clamped to the last entry. Zero or positive
        // readings, and any reading when the table is empty, stay unchanged.
        int index = (int)(values[i] * -1);
        if (index > table.length - 1) index = table.length - 1;
        if (index > 0)
          values[i] = table[index];
      } while (++i < values.length);
    }
    return values;
  }
}
