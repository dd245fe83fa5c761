/*
 * Runs a subclass's blocking process() in a loop on its own thread until the reader is stopped or
 * a failure ends it. Malformed protobuf data is logged and reading continues, while an I/O error
 * or a runtime exception ends the thread. A runtime exception is kept for getException if the
 * reader was still meant to run. Whenever the loop exits, running is cleared and every thread
 * waiting on the shared monitor is woken.
 */
package com.norvivex.flex.service;

import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.norvivex.flex.Globals;

import java.io.IOException;

public abstract class NorvivexSocketReader {
    public final Thread thread;
    public final Object monitor;
    public boolean running;
    public long lastReceived = System.currentTimeMillis();
    public RuntimeException mException;

    public NorvivexSocketReader(final Object monitor, String threadPrefix) {
        this.monitor = monitor;
        running = true;
        // runnable is already set here, because field initializers run before the constructor
        // body.
        thread = new Thread(runnable, threadPrefix);
    }

    public boolean isRunning() {
        return running && thread.isAlive() && !thread.isInterrupted();
    }

    public void start() {
        thread.start();
    }

    /**
     * Must not be called from the reader thread itself, since join would then wait for that
     * thread's own end.
     */
    public void stop() {
        running = false;

        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException ignore) {
            Globals.INSTANCE.logWarn(this, "Socket thread join interrupted", ignore);
        }
    }

    public long getLastReceived() {
        return lastReceived;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * Wait for and process incoming data.
     * @throws InvalidProtocolBufferException
     * @throws IOException
     */
    public abstract void process() throws IOException;

    /**
     * Reads and processes incoming data until the reader is stopped
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (isRunning()) {
                    // Stamped before each process call, so it marks when the loop last began
                    // waiting for data.
                    lastReceived = System.currentTimeMillis();
                    try {


                        // InvalidProtocolBufferException is an IOException, so catching it inside
                        // the loop keeps one bad message from ending the reader.
                        process();


                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                        Log.i("ReconnectLoop", "StateReconnecting exception ->" + e.getMessage());
                    }
                }
            } catch (IOException ex) {
                if (isRunning()) {
                    Log.e("TCPTASSTA", "io error-> " + ex);
                }
            } catch (RuntimeException ex) {
                if (isRunning()) {
                    mException = ex;
                }
            } finally {
                running = false;
                synchronized (monitor) {
                    monitor.notifyAll();
                }
            }
        }
    };
}
