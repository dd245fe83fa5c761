package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.tool.trailrecorder.MotionFlagMeasurementPack;

/**
 * Thread that reads measurement packs, classifies them, writes them with their motion flag to the output stream and
 * reports the results to the tracker.
 */
public class RecordingThread extends Thread {

  /**
   * Application configuration
   */
  public final AppConfig owner;

  /**
   * Set while the recording loop is running
   */
  public volatile boolean blocked;

  /**
   * Set to request the recording loop to stop
   */
  public volatile boolean stopped;

  /**
   * Constructor.
   * 
   * @param appConfig
   *          The enclosing application configuration instance
   */
  public RecordingThread(AppConfig appConfig) {
    owner = appConfig;
  }

  @Override
  public final void run() {
    boolean disabled = AppConfig.disabled;
    blocked = true;

    int dt = 1000 / AppConfig.getCapacity(owner);
    stopped = false;
    int resetValue = dt;
    int packCount = 0;
    int mismatchCount = 0;

    while (!stopped || disabled) {
      MeasurementPack scanResults = AppConfig.getWifiDevice(owner).getPack();
      if (scanResults != null) {
        int motionFlag = AppConfig.getTracker(owner) != null && AppConfig.getTracker(owner).isDone() ? 1 : 0;
        int prediction = owner.processPack(scanResults, motionFlag);
        MotionFlagMeasurementPack flaggedPack = new MotionFlagMeasurementPack(scanResults);
        flaggedPack.isInMotion = motionFlag != 0;

        try {
          AppConfig.getObjectOut(owner).writeObject(flaggedPack);
        } catch (Exception e) {
          // write errors are ignored
        }
        packCount++;
        if (motionFlag != prediction) {
          mismatchCount++;
        }
        float ratio = -1;
        if (--dt == 0) {

          ratio = ((float)mismatchCount) / packCount;
          if (!disabled) {
            dt = resetValue;
          } else {
            dt = resetValue;
            ratio = -1;
          }
        }
        int[] list_sizes = new int[] { VectorPair.getVectors(AppConfig.getHistogramHolder(owner))[0].size(),
                                      VectorPair.getVectors(AppConfig.getHistogramHolder(owner))[1].size() };
        if (AppConfig.getTracker(owner) != null) {
          AppConfig.getTracker(owner).update(prediction, ratio, list_sizes);
        }
      }
      try {
        sleep(AppConfig.getCapacity(owner));
      } catch (Exception e) {
        // interruptions are ignored
      }
    }
    blocked = false;
  }

}
