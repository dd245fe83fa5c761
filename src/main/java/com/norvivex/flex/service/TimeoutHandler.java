/*
 * Counts one-second ticks on the handler's thread and calls the notifier each time max ticks pass
 * without a reset. start posts the first tick, each tick posts the next one, and stop ends the
 * chain at the following tick.
 */
package com.norvivex.flex.service;

import android.os.Handler;
import android.os.Message;

public class TimeoutHandler extends Handler {

    public TimeoutNotifier notifier;
    public int counter = 0;
    public int max = 0;
    public boolean stop = false;

    public TimeoutHandler(final TimeoutNotifier notifier) {
        this.notifier = notifier;
        counter = 0;
    }

    public void setTimeout(final int seconds) {
        max = seconds;
        counter = 0;
    }

    @Override
    public void handleMessage(Message msg) {
        if (stop) {
            // dont let the handler send another message after the stop call
            return;
        }

        counter++;
        // With setTimeout(5), the fifth tick fires; with the default max of 0, every tick fires.
        if (counter >= max) {
            // timeout
            notifier.notifyTimeout();
            counter = 0;
        }

        // wait a second
        sleep(1000);
    }

    public void start() {
        sleep(1000);
    }

    public void sleep(long millis) {
        // Removing any pending tick first keeps at most one tick queued.
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), millis);
    }

    public void reset() {
        counter = 0;
    }

    public void setNotifier(TimeoutNotifier notifier) {
        this.notifier = notifier;
    }

    public void stop() {
        stop = true;
    }

    /**
     * Interface for the timeout callback
     */
    public interface TimeoutNotifier {

        public void notifyTimeout();
    }
}
