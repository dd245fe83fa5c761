/*
 * A worker thread sends protobuf message builders to a NorvivexConnection in FIFO order. Producers
 * append under the messages monitor and notify, and the worker waits on that same monitor while
 * the queue is empty. start stops any previous worker before launching a new one. stop interrupts
 * and joins the worker, then clears the client and the queue.
 */
package com.norvivex.flex.service.managers.connection;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.service.NorvivexConnection;
import com.norvivex.flex.service.NorvivexProtocol;

import java.util.ArrayList;

public class SendThread implements Runnable {

    public boolean stop;
    public Thread mThread;
    public NorvivexConnection mClient;
    public class Message
    {
        public NorvivexProtocol.MessageType t;
        public MessageLite.Builder b;

        private Message() {}
    }
    public final ArrayList<Message> messages = new ArrayList<Message>(10);

    public void sendTcpMessage(NorvivexProtocol.MessageType type, MessageLite.Builder message){
        Message msg = new Message();
        msg.t = type;
        msg.b = message;
        synchronized (messages)
        {
            messages.add(msg);
            messages.notify();
        }
    }

    public void start(NorvivexConnection mClient)
    {
        // Stopping first means at most one worker thread runs per instance, and any messages still
        // queued from before are discarded.
        stop();
        synchronized (messages)
        {
            this.stop = false;
            this.mClient = mClient;
            this.mThread = new Thread(this);
            this.mThread.start();
        }
    }

    public void stop() {
        stop = true;
        if (mThread != null) {
            mThread.interrupt();
            boolean interrupted = false;
            // Keeps joining until the worker has exited. If the caller is interrupted while
            // waiting, the interrupt is restored afterwards instead of being lost.
            while (mThread.isAlive()) {
                try {
                    mThread.join();
                } catch(InterruptedException e) { interrupted = true; }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (messages)
        {
            this.mThread = null;
            this.mClient = null;
            this.messages.clear();
        }
    }

    @Override
    public void run(){
        try {
            while (!stop) {
                // process messages
                synchronized (messages)
                {
                    if (messages.isEmpty())
                    {
                        // The interrupt from stop() ends this wait with InterruptedException,
                        // which exits the loop.
                        messages.wait();
                        continue;
                    }
                    Message msg = messages.remove(0);
                    // A builder that is not initialized, or a message that arrives while there is
                    // no client, is removed from the queue and dropped without being sent.
                    if (mClient != null && msg.b.isInitialized()){
                        mClient.sendTcpMessage(msg.t,msg.b);
                    }
                }
            }
        } catch (InterruptedException e){

        }
    }
}
