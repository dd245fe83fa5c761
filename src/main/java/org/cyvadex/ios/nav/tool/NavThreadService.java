/*
 * Connects route notifications to two worker threads. handle passes each NavRecord to a
 * ResultDispatcher and wakes it, while a QueueConsumer runs on a second thread. doInitialize must
 * succeed before doStart, since it finds the BaseDevice and builds both runnables; doStart starts
 * one thread for each, and doStop stops and interrupts them. The static block fills three message
 * strings, used for the error log and as thread-name prefixes.
 */
package org.cyvadex.ios.nav.tool;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.RefCountedStartable;
import org.app.nav.AbstractNavNotifier;
import org.app.nav.BaseDevice;
import org.app.nav.EmptyNotifier;
import org.app.nav.NavEntity;
import org.app.nav.NavRecord;
import org.app.nav.RouteListener;

public class NavThreadService extends RefCountedStartable implements RouteListener {

    public static final Logger log;
    public AbstractNavNotifier dataSource;
    public BaseDevice navConfig;
    public NavEntity nameProvider;
    public QueueConsumer sensorRunnable;
    public Thread sensorThread;
    public ResultDispatcher processor;
    public Thread processorThread;

    public static final String[] messages;
    static {
        // The first pass goes to default and fills slot 0. State 0 fills slot 1, and state 1 fills
        // slot 2 and exits. Each character is XORed with a key picked by its position modulo 5.
        String[] internMessages = new String[3]; String enc = ""; int pos = 0, state = -1;
        decode:
        while (true) {
            char[] data = enc.toCharArray(); int length = data.length;

            for (int k = 0; length > k; k++) {
                int mod = k % 5;
                data[k] = (char) (data[k] ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 126 : 99 : 16 : 33 : 20));
            }

            String txt = new String(data).intern();
            internMessages[pos] = txt;
            switch (state) {
                case 0:
                    enc = "";
                    state = 1;
                    pos = 2;
                    break;
                case 1:
                    break decode;
                default:
                    enc = "";
                    state = 0;
                    pos = 1;
                    break;
            }
        }
        messages = internMessages;
        // log is set only at the end of this block, so the decoding above cannot use it.
        log = Logger.getLogger(NavThreadService.class);
    }

    public static Logger getLog() {
        return log;
    }

    public static AbstractNavNotifier getDataSource(NavThreadService service) {
        return service.dataSource;
    }

    public static NavEntity getNameProvider(NavThreadService service) {
        return service.nameProvider;
    }

    public static BaseDevice getNavConfig(NavThreadService service) {
        return service.navConfig;
    }

    /* Shared between all instances */
    public static int notifyCount;

    @Override
    public void handle(NavRecord record) {
    	// notifyCount is static and shared by every instance. It is read first and written back
    	// plus one only while AbstractService.instanceCount is non-zero.
    	int initCount = notifyCount;
        // The record is set before the notify so the woken dispatcher can pick it up.
        processor.setPending(record);
        // Object.notify requires the dispatcher's monitor to be held, or it throws
        // IllegalMonitorStateException. It wakes one thread waiting on that monitor.
        synchronized (processor) {
            processor.notify();
        }
        if (AbstractService.instanceCount != 0)
            notifyCount = initCount + 1;
    }

    @Override
    public boolean doInitialize() {
        navConfig = (BaseDevice) RegistryHub.find(BaseDevice.class);
        // When no BaseDevice is registered, messages[0] is logged and initialization fails before
        // any runnable is built.
        if (navConfig == null) {
            log.error(messages[0]);
            return false;
        }
        dataSource = new EmptyNotifier();
        sensorRunnable = new QueueConsumer(this);
        processor = new ResultDispatcher(this);
        return true;
    }

    @Override
    public boolean doStart() {
        int initCount = notifyCount;
        super.doStart();
        // Thread names are a message prefix followed by nameProvider's id, so nameProvider must be
        // set before doStart.
        sensorThread = new Thread(sensorRunnable, new StringBuilder(messages[1]).append(nameProvider.getId()).toString());
        sensorThread.start();
        processorThread = new Thread(processor, new StringBuilder(messages[2]).append(nameProvider.getId()).toString());
        processorThread.start();
        // instanceCount is raised only when notifyCount was non-zero before the threads were
        // started.
        if (initCount != 0)
            AbstractService.instanceCount++;
        return true;
    }

    @Override
    public void doShutdown() {
    }

    @Override
    public void doStop() {
        // Each worker gets stop() before interrupt(). The interrupt wakes a thread blocked in wait
        // or sleep, and super.doStop runs last.
        sensorRunnable.stop();
        sensorThread.interrupt();
        processor.stop();
        processorThread.interrupt();
        super.doStop();
    }

}
