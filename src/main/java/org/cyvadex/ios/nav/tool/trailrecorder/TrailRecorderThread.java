/*
 * Runs the sampling loop of a trail recording on its own thread. Each cycle takes a measurement
 * pack from the recorder's device, or else from its locator, and wraps it with a motion flag from
 * the sink. It feeds the pack to the buffer and writes it to the recorder's object output. If no
 * pack is available or the write fails, a placeholder pack is written instead. The cycle then
 * sleeps until the next batch time. Once the configured interval has passed since the loop
 * started, it ends or restarts the recorder, depending on single mode and on whether a sink
 * exists.
 */
package org.cyvadex.ios.nav.tool.trailrecorder;

import java.io.IOException;

import org.cyvadex.ios.nav.dev.MeasurementPack;

public final class TrailRecorderThread extends Thread {

    /**
     * Six text entries, filled once by the static block and used by run for sink output and log
     * messages.
     */
    public static final String[] strings;
    /**
     * Volatile so that a value set by another thread through setStopRequested is seen by the loop
     * at the start of its next cycle.
     */
    public volatile boolean stopRequested;
    public final TrailRecorder tracker;

    static {
        // phase selects which slot of values the next built string goes into; index is that slot.
        String string= "";int phase = -1; String[] values= new String[6]; int index = 0;
        while (true) {
            char[] chars = string.toCharArray();
            for (int idx = 0; chars.length > idx; idx++) {
                int key = idx % 5;
                // Each character is XORed with a key chosen by its position modulo 5, so the keys
                // repeat every five characters.
                chars[idx] = (char) (chars[idx] ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 126 : 33 : 36 : 8 : 17));
            }
            string = new String(chars).intern();
            // Each case stores the string, advances phase and index by one, and restarts the loop;
            // case 4 fills the sixth slot and leaves the loop.
            switch (phase) {default:values[index] = string;phase = 0;index = 1;string = "";continue;case 0:values[index] = string;phase = 1;index = 2;string = "";continue;case 1:values[index] = string;phase = 2;index = 3;string = "";continue;case 2:values[index] = string;phase = 3;index = 4;string = "";continue;case 3:values[index] = string;phase = 4;index = 5;string = "";continue;case 4:values[index] = string;break;}break;}
        strings = values;
    }

    public TrailRecorderThread(TrailRecorder tracker){
        super();
        this.tracker = tracker;
    }

    public TrailRecorderThread(TrailRecorder tracker, TrailRecorderThread other){
        this(tracker);
    }

    /**
     * Static setter for the stop flag; the running loop returns at the start of its next cycle
     * after it sees true.
     */
    public static void setStopRequested(TrailRecorderThread thread, boolean requested){
        thread.stopRequested = requested;
    }

    @Override
    public void run() {
        // Read once, so a change to the flag after the thread starts does not affect this run.
        boolean singleMode =  MotionFlagMeasurementPack.flag;
        // tt holds the time the current cycle should wake up, and also the clock value compared
        // against t0 for the interval.
        long tt = System.currentTimeMillis();
        if (TrailRecorder.getSink(tracker)!=null) TrailRecorder.getSink(tracker).print("\n"+TrailRecorder.getPath(tracker)+"\n");
        // Resets the buffer's counter so the counts shown by the sink start from this run.
        if (TrailRecorder.getBuffer(tracker)!=null) TrailRecorder.getBuffer(tracker).resetCounter();
        // t0 is not updated later, so the interval is always measured from the start of run.
        long t0 = tt;
        MotionFlagMeasurementPack lastPack = null;
        int len = 0;
        while (true){
            boolean finished = false;
            if (stopRequested){
                finished = true;
            }else if (TrailRecorder.getInterval(tracker)>0L && tt-t0>TrailRecorder.getInterval(tracker)){
                if (TrailRecorder.getSink(tracker)!=null){
                    TrailRecorder.getSink(tracker).print(strings[1]);
                    TrailRecorder.getSink(tracker).flush();
                    if (singleMode){
                        stopRequested = true;
                        tracker.doShutdown();
                    }
                }else{
                    stopRequested = true;
                    tracker.doShutdown();
                }
                //let threads end work
                try {sleep(1000L);}
                catch(InterruptedException ie){ TrailRecorder.getLogger().trace(strings[4]); }
                if (TrailRecorder.getSink(tracker)!=null){
                    TrailRecorder.getSink(tracker).flush();
                    if (!singleMode) finished = true;
                }
                if (!finished){
                    tracker.doInitialize();
                    tracker.doStart();
                    if (singleMode){
                        tt = System.currentTimeMillis() + TrailRecorder.getBatchSize(tracker);
                    }else finished = true;
                }
            }else{
                // Normal cycle: the next wake-up is the current time plus the batch size, for
                // example now + 500 when the batch size is 500.
                tt = System.currentTimeMillis() + TrailRecorder.getBatchSize(tracker);
            }
            if (finished) return;
            // Copy of the previous cycle's pack, taken before lastPack is replaced, for comparison
            // with the new pack.
            MotionFlagMeasurementPack pack,lastgoodpack = new MotionFlagMeasurementPack(lastPack);
            MeasurementPack srcPack;
            boolean status = false;
            // The device takes priority over the locator; if neither exists, srcPack stays null
            // and only a placeholder is written.
            if (TrailRecorder.getDevice(tracker) !=null) srcPack = TrailRecorder.getDevice(tracker).getPack();
            else if (TrailRecorder.getLocator(tracker) != null) srcPack = TrailRecorder.getLocator(tracker).copyLastPack();
            else srcPack = null;
            String logmsg = "";
            if (srcPack!=null){
                lastPack = pack = new MotionFlagMeasurementPack(srcPack);
                // The sink's motion state overrides whatever the copied pack carried.
                if (TrailRecorder.getSink(tracker)!=null) pack.isInMotion = TrailRecorder.getSink(tracker).isInMotion();
                if (TrailRecorder.getBuffer(tracker)!=null){
                    // Packs are marked for persisting only when in motion and not in single mode,
                    // so single mode never persists through the buffer.
                    int needsPersisting = pack.isInMotion &&!singleMode ? 1 : 0;
                    // The buffer receives the raw source pack; the number it returns is shown on
                    // the sink as the running count.
                    int changed = TrailRecorder.getBuffer(tracker).processPack(srcPack, needsPersisting);
                    if (TrailRecorder.getSink(tracker)!=null) TrailRecorder.getSink(tracker).showCount(changed);
                }
                if (pack.equals(lastgoodpack)){
                    logmsg = "";
                }else{
                    logmsg = "";
                }
                try {
                    TrailRecorder.getLogger().info(strings[5]);
                    // status becomes true only after a successful write; on an IOException, normal
                    // mode ends the thread, and single mode falls through to the placeholder
                    // write.
                    TrailRecorder.getOutput(tracker).writeObject(pack);
                    status = true;
                }catch(IOException ioe){
                    TrailRecorder.getLogger().error(strings[0] +TrailRecorder.getPath(tracker)+ strings[3], ioe);
                    if (!singleMode) return;
                }
            }
            // Reached when there was no source pack or its write failed; the placeholder has a
            // single MAC of 1 and an RSSI of 1.0, so each cycle still emits one object.
            if (!status){
                try {
                    pack = new MotionFlagMeasurementPack();
                    pack.MAC = new long[]{1L};
                    pack.RSSI = new float[]{1.0F};
                    if (TrailRecorder.getSink(tracker)!=null) pack.isInMotion = TrailRecorder.getSink(tracker).isInMotion();
                    TrailRecorder.getOutput(tracker).writeObject(pack);
                }catch(IOException ioe){
                    TrailRecorder.getLogger().error(strings[0] +TrailRecorder.getPath(tracker)+ strings[3], ioe);
                    if (!singleMode) return;
                }
                logmsg = "";
            }
            if (TrailRecorder.getSink(tracker)!=null){
                int ix = logmsg.length();
                if (ix>0){
                    len +=ix;
                    // len counts printed characters since the last line break; with 12-character
                    // messages the third brings len to 36, so a newline is added and len resets to
                    // 0.
                    if (len>=30){
                        logmsg += "\n";
                        len=0;
                    }
                    TrailRecorder.getSink(tracker).print(logmsg);
                }
            }
            // Sleeps for the rest of the cycle; if processing ran past tt the difference is
            // negative, and Math.max turns it into 0, because Thread.sleep rejects negative
            // values.
            long sleepDuration = tt - System.currentTimeMillis();
            try {
                sleep(Math.max(0L, sleepDuration));
            } catch (InterruptedException ie){
                // An interrupt only cuts the sleep short and is logged; the loop goes on until
                // stopRequested is set or the interval branch ends it.
                TrailRecorder.getLogger().trace(strings[2]);
            }
        }
    }
}
