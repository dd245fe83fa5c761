/*
 * Runnable that polls the owner's name provider for records until stop is called. Each record with
 * a value is read as a string, deserialized to a NavRecord and handed to the owner's navigation
 * config. Errors during deserialization or handling are logged, and polling continues.
 */
package org.cyvadex.ios.nav.tool;

import org.app.nav.NavRecord;
import org.cyvadex.ios.common.Record;

/**
 * Record fetcher thread. Input data obtained by polling the input queue.
 */
public class QueueConsumer implements Runnable {
  public final NavThreadService owner;

  /**
   * Volatile, so a stop call from another thread is seen by the polling loop.
   */
  public volatile boolean stopped;

  /**
   * Constructor.
   * 
   * @param owner
   */
  public QueueConsumer(NavThreadService owner) {
    this.owner = owner;
  }

  public void stop() {
    this.stopped = true;
  }

  @Override
  public void run() {
    // Read once when run starts; later changes to the static field don't affect this loop.
    int notifyCount = NavThreadService.notifyCount;
    while (!stopped) {
      Record queued = NavThreadService.getNameProvider(owner).getSource();
      while (queued != null) {
        Object serialized = queued.getValue();
        if (notifyCount == 0) {
          if (serialized == null) {
            break;
          }
          try {
            // The value must be a String, or the cast throws and the error is logged like any
            // other.
            NavRecord record = NavRecord.deserialize((String)serialized);
            NavThreadService.getNavConfig(owner).handle(record);
            break;
          } catch (Exception e) {
            NavThreadService.getLog().error(e.toString());
            break;
          }
        }
      }
    }
  }
}
