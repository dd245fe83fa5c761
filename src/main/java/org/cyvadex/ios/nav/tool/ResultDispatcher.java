/*
 * Runnable that blocks on its own monitor and, each time it is woken, dispatches the pending
 * NavRecord to the owner's data source together with the name provider. stop sets the flag and
 * wakes the thread so the loop can exit.
 */
package org.cyvadex.ios.nav.tool;

import org.app.nav.NavRecord;

/**
 * Waits for notifications and passes the pending record to the data source.
 */
public class ResultDispatcher implements Runnable {
  public final NavThreadService owner;

  public volatile boolean stopped;

  public NavRecord pending;

  /**
   * Constructor.
   * 
   * @param owner
   *          instance of enclosing application
   */
  public ResultDispatcher(NavThreadService owner) {

    this.owner = owner;
  }

  public synchronized void stop() {
    this.stopped = true;
    // Without this notify, a thread blocked in wait would not notice the stop flag.
    notify();
  }

  /**
   * Only stores the record and does not notify, so dispatch happens on the next wake-up from
   * elsewhere.
   */
  public synchronized void setPending(NavRecord pending) {
    this.pending = pending;
  }

  @Override
  public void run() {
    while (!stopped) {
      synchronized (this) {
        try {
          // Object.wait requires holding this monitor. After an interrupt, the error is logged and
          // pending is still checked.
          wait();
        } catch (InterruptedException e) {
          NavThreadService.getLog().error(e.toString());
        }

        if (pending != null) {
          NavRecord record = pending;

          NavThreadService.getDataSource(owner).dispatch(record, NavThreadService.getNameProvider(owner));

        }
      }

    }
  }

}
