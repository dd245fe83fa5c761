/*
 * Reads text lines from a serial GPS device, parses each with SentenceParser and copies accepted
 * records into navData; when FeatureGate is active it instead copies the data of a registered
 * PackProvider device into gpsData about once per second. The constructor reads device path, baud
 * rate and the logging switch from ConfigManager, doInitialize opens the optional raw log file and
 * the port and checks for one accepted sentence through SampleCollector, execute loops until
 * stopped, and doShutdown closes the log and port and logs the parser counters. Failed reads build
 * up errorCount and errorSinceMs, and after more than 10 seconds without an accepted sentence the
 * data is cleared and the port is closed and reopened. serialPort is only created in doInitialize,
 * so that must run before execute in serial mode.
 */
package org.cyvadex.ios.nav.tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.dev.PackProvider;
import org.cyvadex.ios.nav.util.serial.SerialPort;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.KeyType;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.common.startup.ThreadedStartable;
import org.cyvadex.ios.common.util.FeatureGate;

/**
 * Reads GPS values from the serial device and parses them to accessible data.
 * 
 * {@code SentenceParser} parses a single sentence. {@code SampleCollector} collects sample lines from the serial
 * device while initializing.
 */
public class GpsSerialReader extends ThreadedStartable {

    /**
     * Texts for log lines, status values and configuration keys, filled once by the static block
     * below; the code picks them by index, so the order of entries must not change.
     */
    public static final String[] messages;

    static {
        // The size 34 must match the last index, 33, written by case 32.
        String[] tmp = new String[34];
        String tmp2 = "";
        // tmp3 is the state of the loop and tmp4 the next index; starting at -1 sends the first
        // pass to the default case, which writes index 0, and each case k then writes index k + 1,
        // so 34 passes fill indices 0 to 33.
        int tmp3 = -1;
        int tmp4 = 0;
        decode: do {
            // Each character is XORed with a key chosen by its position modulo 5, for example
            // positions 0, 5 and 10 use 0x10 and positions 4 and 9 fall to the default key.
            char tmp5[] = tmp2.toCharArray();
            int tmp6 = 0;
            for (int tmp7 = tmp5.length; tmp7 > tmp6; tmp6++) {
                char tmp8 = tmp5[tmp6];
                switch (tmp6 % 5) {
                default: {
                    tmp8 = (char) (tmp8 ^ 0x4A);
                    break;
                }
                case 0: {
                    tmp8 = (char) (tmp8 ^ 0x10);
                    break;
                }
                case 1: {
                    tmp8 = (char) (tmp8 ^ 0x15);
                    break;
                }
                case 2: {
                    tmp8 = (char) (tmp8 ^ 0x0D);
                    break;
                }
                case 3: {
                    tmp8 = (char) (tmp8 ^ 0x69);
                    break;
                }
                }
                tmp5[tmp6] = tmp8;
            }
            // Interning makes equal texts share one String instance.
            String tmpValue = new String(tmp5).intern();
            switch (tmp3) {
            case 0: {
                tmp[tmp4] = tmpValue;
                tmp3 = 1;
                tmp2 = "";
                tmp4 = 2;
                break;
            }
            case 1: {
                tmp[tmp4] = tmpValue;
                tmp3 = 2;
                tmp2 = "";
                tmp4 = 3;
                break;
            }
            case 2: {
                tmp[tmp4] = tmpValue;
                tmp3 = 3;
                tmp2 = "";
                tmp4 = 4;
                break;
            }
            case 3: {
                tmp[tmp4] = tmpValue;
                tmp3 = 4;
                tmp2 = "";
                tmp4 = 5;
                break;
            }
            case 4: {
                tmp[tmp4] = tmpValue;
                tmp3 = 5;
                tmp2 = "";
                tmp4 = 6;
                break;
            }
            case 5: {
                tmp[tmp4] = tmpValue;
                tmp3 = 6;
                tmp2 = "";
                tmp4 = 7;
                break;
            }
            case 6: {
                tmp[tmp4] = tmpValue;
                tmp3 = 7;
                tmp2 = "";
                tmp4 = 8;
                break;
            }
            case 7: {
                tmp[tmp4] = tmpValue;
                tmp3 = 8;
                tmp2 = "";
                tmp4 = 9;
                break;
            }
            case 8: {
                tmp[tmp4] = tmpValue;
                tmp3 = 9;
                tmp4 = 10;
                tmp2 = "";
                break;
            }
            case 9: {
                tmp[tmp4] = tmpValue;
                tmp3 = 10;
                tmp4 = 11;
                tmp2 = "";
                break;
            }
            case 10: {
                tmp[tmp4] = tmpValue;
                tmp3 = 11;
                tmp4 = 12;
                tmp2 = "";
                break;
            }
            case 11: {
                tmp[tmp4] = tmpValue;
                tmp3 = 12;
                tmp2 = "";
                tmp4 = 13;
                break;
            }
            case 12: {
                tmp[tmp4] = tmpValue;
                tmp3 = 13;
                tmp2 = "";
                tmp4 = 14;
                break;
            }
            case 13: {
                tmp[tmp4] = tmpValue;
                tmp3 = 14;
                tmp2 = "";
                tmp4 = 15;
                break;
            }
            case 14: {
                tmp[tmp4] = tmpValue;
                tmp3 = 15;
                tmp2 = "";
                tmp4 = 16;
                break;
            }
            case 15: {
                tmp[tmp4] = tmpValue;
                tmp3 = 16;
                tmp2 = "";
                tmp4 = 17;
                break;
            }
            case 16: {
                tmp[tmp4] = tmpValue;
                tmp3 = 17;
                tmp2 = "";
                tmp4 = 18;
                break;
            }
            case 17: {
                tmp[tmp4] = tmpValue;
                tmp3 = 18;
                tmp2 = "";
                tmp4 = 19;
                break;
            }
            case 18: {
                tmp[tmp4] = tmpValue;
                tmp3 = 19;
                tmp2 = "";
                tmp4 = 20;
                break;
            }
            case 19: {
                tmp[tmp4] = tmpValue;
                tmp3 = 20;
                tmp2 = "";
                tmp4 = 21;
                break;
            }
            case 20: {
                tmp[tmp4] = tmpValue;
                tmp3 = 21;
                tmp4 = 22;
                tmp2 = "";
                break;
            }
            case 21: {
                tmp[tmp4] = tmpValue;
                tmp3 = 22;
                tmp2 = "";
                tmp4 = 23;
                break;
            }
            case 22: {
                tmp[tmp4] = tmpValue;
                tmp3 = 23;
                tmp2 = "";
                tmp4 = 24;
                break;
            }
            case 23: {
                tmp[tmp4] = tmpValue;
                tmp3 = 24;
                tmp2 = "";
                tmp4 = 25;
                break;
            }
            case 24: {
                tmp[tmp4] = tmpValue;
                tmp4 = 26;
                tmp2 = "";
                tmp3 = 25;
                break;
            }
            case 25: {
                tmp[tmp4] = tmpValue;
                tmp4 = 27;
                tmp2 = "";
                tmp3 = 26;
                break;
            }
            case 26: {
                tmp[tmp4] = tmpValue;
                tmp3 = 27;
                tmp2 = "";
                tmp4 = 28;
                break;
            }
            case 27: {
                tmp[tmp4] = tmpValue;
                tmp3 = 28;
                tmp2 = "";
                tmp4 = 29;
                break;
            }
            case 28: {
                tmp[tmp4] = tmpValue;
                tmp3 = 29;
                tmp2 = "";
                tmp4 = 30;
                break;
            }
            case 29: {
                tmp[tmp4] = tmpValue;
                tmp3 = 30;
                tmp2 = "";
                tmp4 = 31;
                break;
            }
            case 30: {
                tmp[tmp4] = tmpValue;
                tmp3 = 31;
                tmp2 = "";
                tmp4 = 32;
                break;
            }
            case 31: {
                tmp[tmp4] = tmpValue;
                tmp3 = 32;
                tmp2 = "";
                tmp4 = 33;
                break;
            }
            // The last state stores index 33, then assigns both static finals, messages and log,
            // and leaves the loop; log is therefore only usable once this whole block has
            // finished.
            case 32: {
                tmp[tmp4] = tmpValue;
                messages = tmp;
                log = Logger.getLogger(GpsSerialReader.class);
                break decode;
            }
            // Only reached on the first pass, when tmp3 is still -1.
            default: {
                tmp[tmp4] = tmpValue;
                tmp3 = 0;
                tmp2 = "";
                tmp4 = 1;
                break;
            }

            }
        } while (true);
    }

    /**
     * Returns the port name used to access the serial device of the given reader.
     * 
     * @param reader the reader
     * @return port name to access the serial device
     */
    public static String getPortName(GpsSerialReader reader) {
        // Returns the configured device path, whether or not the port is currently open.
        return reader.devicePath;
    }

    /** The log. */
    public static final Logger log;

    /** Synchronized copy of the GPS values sent to the outer world. */
    public GPSData gpsData;

    /**
     * Read from configuration in the constructor when the gate is off; passed as the port
     * identifier to openPort, readPort and closePort and shown in log lines.
     */
    public String devicePath;

    /**
     * Parsed with Integer.parseInt, so a non-numeric configured value makes the constructor throw
     * NumberFormatException.
     */
    public int baudRate;

    /**
     * Final, so both constructor branches assign it; it is false when the gate is active.
     */
    public final boolean logEnabled;

    /**
     * Stays null unless logging is enabled and the file could be opened in doInitialize.
     */
    public FileOutputStream logStream;

    /**
     * Static and shared by all instances; each call of execute uses the current value as a thread
     * name suffix and then increments it without locking.
     */
    public static int threadCount = 0;

    /**
     * Interval for one iteration of execute().
     */
    public final long sampleIntervalMs = 1000;

    /**
     * Holds the last applied record; changed only by applyRecord and resetData, which both lock
     * this instance.
     */
    public TaggedValue navData;

    /**
     * A serial port to read the data from. Assigned during {@code doInitialize()}.
     */
    public SerialPort serialPort;

    /**
     * Parser to convert received lines. Assigned during {@code doInitialize()}.
     */
    public SentenceParser frameParser;

    /**
     * Accumulated number of errors since last successful parsing.
     */
    public int errorCount;

    /**
     * Timestamp of first error since last successful parsing. 0 if there was no error.
     */
    public long errorSinceMs;

    /**
     * Counter of reset attempts since last successful parsing.
     */
    public int resetCount;

    /**
     * Set only in gate mode by doInitialize; null in serial mode.
     */
    public PackProvider gpsDevice;

    /**
     * Default constructor to force timeout of 30 seconds.
     */
    public GpsSerialReader() {
        // gpsData exists in both modes; in gate mode execute replaces it with the device data.
        gpsData = new GPSData();
        timeout = 30000;

        // The gate is read here at construction and again in execute, doInitialize and doShutdown;
        // in gate mode these serial fields keep their defaults.
        if (!FeatureGate.isActive()) {
            devicePath = ConfigManager.store.getTyped(messages[9], messages[6], KeyType.kindC);
            baudRate = Integer.parseInt(ConfigManager.store.getTyped(messages[8], messages[7], KeyType.kindC));

            // Boolean.valueOf gives true only for the text "true" in any case, so any other
            // configured value disables logging.
            logEnabled = Boolean.valueOf(
                    ConfigManager.store.getTyped(messages[5], PathConstants.falseText, KeyType.kindC));
            // The same fields are created again in doInitialize, so each initialization starts
            // with a fresh parser and zeroed counters.
            frameParser = new SentenceParser();
            navData = new TaggedValue(50);
            errorCount = 0;
            errorSinceMs = 0;
            resetCount = 0;
        } else {
            logEnabled = false;
        }
    }

    /**
     * Copies the values of the given record, depending on its kind.
     *
     * @param data parsed record
     */
    private synchronized void applyRecord(TaggedValue data) {
        // Kind 1 copies ten fields, kind 2 copies three and kind 3 copies only FloatE and FloatD;
        // any other kind leaves navData unchanged. The lock on this keeps readers that also lock
        // it from seeing a half-copied record.
        switch (data.getKind()) {

        case 1:
            navData.setTime(data.getTime());
            navData.setDoubleA(data.getDoubleA());
            navData.setCharA(data.getCharA());
            navData.setDoubleB(data.getDoubleB());
            navData.setCharB(data.getCharB());
            navData.setByteA(data.getByteA());
            navData.setByteB(data.getByteB());
            navData.setFloatA(data.getFloatA());
            navData.setFloatB(data.getFloatB());
            navData.setFloatC(data.getFloatC());
            break;
        case 2:
            navData.setCharC(data.getCharC());
            navData.setFloatE(data.getFloatE());
            navData.setFloatD(data.getFloatD());
            break;
        case 3:
            navData.setFloatE(data.getFloatE());
            navData.setFloatD(data.getFloatD());
            break;
        }
    }

    /**
     * Write the line to the log file.
     * 
     * no changes to the file if {@code logStream == null}
     *
     * @param data to be written
     */
    private void writeLogLine(byte[] data) {
        // Nothing is written when logging is off or the read returned null; each line gets a
        // trailing newline and is flushed at once, and a write failure is only logged, so reading
        // goes on.
        if (!logEnabled || data == null) {
            return;
        }
        if (logStream != null) {
            try {
                logStream.write(data);
                logStream.write('\n');
                logStream.flush();
            } catch (IOException e) {
                log.error(messages[23], e);
            }
        }
    }

    /**
     * Checks whether at least one line collected by {@code SampleCollector} is accepted by the parser.
     * 
     * @return true, if an accepted line was found
     */
    private boolean readValidFrame() {
        // The collector is started on the open port and awaitSamples waits for its collected
        // lines; a null result counts as no valid frame.
        SampleCollector collector = new SampleCollector(this, serialPort, devicePath, 5000);
        collector.start();
        byte[][] lines = collector.awaitSamples();
        if (lines != null) {
            for (int line = 0, len = lines.length; line < len; line++) {
                byte[] buffer = lines[line];
                // Lines of 10 bytes or fewer are skipped, the same limit processFrame uses.
                if (buffer != null && buffer.length > 10) {
                    TaggedValue d = frameParser.parseSentence(buffer);
                    if (d != null && d.isFlag()) {
                        // break because we found now a parseable sentence
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens the serial port with the configured baud rate.
     * 
     * @return true, if the port was opened
     */
    private boolean clearConfigs() {
        // openPort reports success with 1; any other code, or an exception mapped to -1, sets
        // status with the device path and code and returns false.
        int result;
        try {
            result = serialPort.openPort(devicePath, baudRate, 8, 1, 0);
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }

        if (result == 1) {
            log.info(messages[20] + devicePath);
        } else {
            status = messages[21] + devicePath + messages[22] + result + "";
            log.error(status);
            return false;
        }
        return true;
    }

    /**
     * Close the serial port.
     */
    private void closePort() {
        int result;

        // Only a result of 1 counts as closed; otherwise status is set and logged, and the reader
        // carries on.
        result = serialPort.closePort(devicePath);
        if (result == 1) {
            log.info(messages[24] + devicePath);
        } else {
            status = messages[25] + devicePath;
            log.error(status);
        }
    }

    /**
     * Process a frame.
     * 
     * Read the serial port and parse a single line.
     */
    private void processFrame() {
        byte[] data;
        // A null read or one of 10 bytes or fewer counts as an error just like a rejected
        // sentence.
        data = serialPort.readPort(devicePath);
        if (data != null && data.length > 10) {

            TaggedValue d = frameParser.parseSentence(data);
            if (d != null && d.isFlag()) {
                // resetCount above 0 means the port was recovered before this success; the log
                // line reports how many resets it took and the accepted sentence.
                if (resetCount > 0) {
                    log.info(messages[16] + resetCount + messages[15] + new String(data));
                }

                // flush error counters after successful parse
                errorCount = 0;
                errorSinceMs = 0;
                resetCount = 0;

                applyRecord(d);
            } else {
                // errorSinceMs is only set by the first failure after a success, so checkTimeout
                // measures from the start of the failure run.
                errorCount++;
                if (errorSinceMs == 0) {
                    errorSinceMs = System.currentTimeMillis();
                }
            }
        } else {
            errorCount++;
            if (errorSinceMs == 0) {
                errorSinceMs = System.currentTimeMillis();
            }
        }
        // Every read goes to the log file, accepted or not; null reads are skipped by
        // writeLogLine.
        writeLogLine(data);
        checkTimeout();

        // give other threads a chance to execute
        Thread.yield();
    }

    /**
     * Resets the data and recovers the port if parsing failed for more than 10 seconds.
     */
    private void checkTimeout() {
        // Example: the first failure at t = 0 sets errorSinceMs, and a later failed read at t =
        // 10001 ms gives dt above 10000, so the data is reset and the port recovered. After a
        // successful reopen errorSinceMs is 0 and the clock restarts at the next failure; after a
        // failed reopen it keeps the old time, so the next read triggers recovery again.
        if (errorCount > 0 && errorSinceMs > 0) {
            long dt = System.currentTimeMillis() - errorSinceMs;
            if (dt > 10000) {
                log.error(messages[2] + errorCount + messages[3] + dt + messages[0] + messages[4] + messages[1]
                        + resetCount);
                resetData();
                recoverPort();
            }
        }
    }

    /**
     * Recovers the port by closing and reopening it.
     */
    private void recoverPort() {

        // wait before closing the port
        int b = 3000;
        // The first recovery closes at once; later ones wait 3000 ms before closing as well, so
        // from the second reset on each recovery sleeps at least 6000 ms.
        if (resetCount > 0) {
            try {
                Thread.sleep(b);
            } catch (InterruptedException e) {
                log.warn(messages[19], e);
            }
        }
        // recover by closing & reopening port
        closePort();
        // wait before opening the port
        try {
            Thread.sleep(b);
        } catch (InterruptedException e) {
            log.warn(messages[19], e);
        }
        // Only a successful reopen clears errorSinceMs; errorCount is left as it is.
        if (clearConfigs()) {
            errorSinceMs = 0;
        }

        // Counts attempts whether or not the reopen worked; only an accepted sentence in
        // processFrame sets it back to 0.
        resetCount++;
    }

    /**
     * Delete buffer data.
     */
    private synchronized void resetData() {
        // Clearing the flag marks the held record as not valid for readers of navData.
        navData.reset();
        navData.setFlag(false);
    }

    /**
     * Gets the logger.
     *
     * @return the logger
     */
    public static Logger getLog() {
        return log;
    }

    /**
     * Actual run operation.
     */
    @Override
    public void execute() {
        // The thread name gets the shared counter as suffix, so several readers get different
        // names.
        Thread.currentThread().setName(messages[17] + threadCount);
        threadCount++;

        // The gate is checked on every iteration, not once.
        while (!stopped) {
            long time = System.currentTimeMillis();

            if (FeatureGate.isActive()) {
                synchronized (this) {
                    // The reference is swapped under the lock on this, the same lock that
                    // applyRecord and resetData use.
                    gpsData = (GPSData) gpsDevice.getData();
                }

                // wait until the new sample time has come
                try {
                    // no sleep if the iteration took longer than the interval
                    long dt_ms = System.currentTimeMillis() - time;
                    // Example: an iteration taking 200 ms sleeps 800 ms; one taking 1500 ms gives
                    // a negative rest, clamped to 0.
                    Thread.sleep(Math.max(0, sampleIntervalMs - dt_ms));

                } catch (InterruptedException e) {
                    log.warn(messages[18]);
                }
                continue;
            }
            // Serial mode does not sleep; its pace comes from readPort and the Thread.yield in
            // processFrame.
            processFrame();
        }
    }

    /**
     * Actual initialize operation.
     */
    @Override
    public boolean doInitialize() {
        // Serial mode recreates the parser, record and counters and creates a new port object
        // before opening it.
        if (!FeatureGate.isActive()) {
            frameParser = new SentenceParser();
            navData = new TaggedValue(50);
            errorCount = 0;
            errorSinceMs = 0;
            resetCount = 0;
            serialPort = new SerialPort();
            // The log file name joins the configured base directory, or PathConstants.rootPath as
            // default, a separator, a prefix, the current milliseconds and a suffix, so each
            // initialization writes a new file.
            String baseDir = ConfigManager.store.getOrDefault(messages[31], PathConstants.rootPath);
            baseDir += File.separator;
            baseDir += messages[29] + System.currentTimeMillis();
            baseDir += messages[27];
            if (logEnabled) {
                try {
                    // If opening fails the error is logged and logStream stays null, so
                    // writeLogLine writes nothing.
                    logStream = new FileOutputStream(baseDir);

                    log.debug(messages[33] + baseDir + messages[28]);
                } catch (IOException e) {
                    log.error(messages[33] + baseDir + messages[26], e);
                }
            }
            // Failing to open the port aborts with false, while finding no accepted sentence only
            // sets status and still returns true.
            boolean rc = clearConfigs();
            if (!rc) {
                return rc;
            }
            if (!readValidFrame()) {
                status = messages[21];
            }
            return true;
        }

        // Gate mode looks the device up by key with index 0; a missing device sets status and
        // fails, otherwise the device's own isOk result decides.
        gpsDevice = (PackProvider) DeviceRegistry.findByKey(messages[32], 0);
        if (gpsDevice == null) {
            status = messages[30];
            return false;
        }

        return gpsDevice.isOk();
    }

    /**
     * Actual shutdown operation.
     */
    @Override
    public void doShutdown() {
        if (!FeatureGate.isActive()) {
            if (logEnabled) {
                if (logStream != null) {
                    try {
                        logStream.close();
                    } catch (IOException e) {
                        log.error(messages[12], e);
                    }
                }
            }
            // frameParser is created by the constructor in serial mode, so these counters are
            // available even if doInitialize never ran.
            log.info(messages[13] + frameParser.totalCount);
            log.info(messages[10] + frameParser.errorCount);
            log.info(messages[14] + frameParser.rejectCount);
            log.info(messages[11] + frameParser.acceptCount);
            closePort();
        } else if (gpsDevice != null && gpsDevice.isEnabled()) {
            gpsDevice.shutdown();
        }

        // The parent shutdown runs in both modes, after the mode-specific cleanup.
        super.doShutdown();
    }
}
