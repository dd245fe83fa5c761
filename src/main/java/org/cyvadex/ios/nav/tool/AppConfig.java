/*
 * Turns WiFi scan packs into a stream of two-class decisions and, at shutdown, writes statistics
 * about those decisions. processPack refreshes the scan cache and keeps the entries with enough
 * samples. It scores both classes, either by threshold votes or by a log-normal likelihood, and
 * feeds the normalised scores to a two-state Viterbi decoder, whose lagged path yields the
 * decision. When a known direction is passed in, recordOutcome writes the entry weights, fills
 * per-class histograms and counts agreements. The constructor registers every setting with a
 * checker, doInitialize builds the cache, decoder, streams and arrays, and doShutdown fits the
 * models, writes the report, closes the streams and stops the recording thread.
 */
package org.cyvadex.ios.nav.tool;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.math.special.Erf;
import org.apache.log4j.Logger;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.dev.wlan.WiFiDevice;

/**
 * Most state is in public fields so that the setting handlers created in the constructor, each
 * given this, can read and write it directly.
 */
public class AppConfig extends org.cyvadex.ios.common.startup.RefCountedStartable {
    /**
     * Filled once by the static initializer with 61 entries; the entries serve as file names,
     * setting keys, report labels and the device key.
     */
    public static final String[] texts;
    /**
     * Class-wide logger used only by onUpdate; each instance also has its own log field.
     */
    public static final Logger LOG;

    /**
     * When true, the constructor increments AbstractService.instanceCount and doInitialize leaves
     * history null whatever historySize is.
     */
    public static boolean debugMode;
    public static boolean disabled;

    /**
     * mode is 0 for threshold voting or 1 for likelihood scoring in processPack; resetDefaults
     * starts it at defaultMode.
     */
    public final int minMode = 0;
    public final int maxMode = 1;
    public final int defaultMode = 1;

    /**
     * fileNames[1] is the default value registered for the path setting.
     */
    public final String[] fileNames = new String[] {
          texts[43], texts[41]
    };

    public final int defaultSampleCount = 5;
    public final int defaultMaxSamples = 10;
    public final int defaultBinCount = 3;
    public final int minBinCount = 1;
    public final int defaultWindow = 2;
    public final int defaultThreads = 1;
    public final int defaultDepth = 4;
    public final int defaultPort = 101;
    /**
     * The two RSSI defaults are registered together as one string under the range setting.
     */
    public final float defaultMinRssi = 0;
    public final float defaultMaxRssi = 50f;
    public final String defaultOutput = texts[50];
    public final float defaultBandwidth = 2.0f;
    public final float defaultDecay = 0.97f;
    public final float defaultRatioA = 1.73f;
    public final float defaultRatioB = 2.25f;
    public final float defaultRatioC = 0.93f;
    /**
     * resetDefaults uses this as the starting resetInterval, the number of packs between decoder
     * retrainings.
     */
    public final int defaultPeriod = 100;
    /**
     * Fallback capacity when the constructor receives zero or a negative value.
     */
    public final int defaultCapacity = 200;

    public WiFiDevice wifiDevice;
    public ObjectOutputStream objectOut;
    public GZIPOutputStream gzipOut;
    public float minRssi;
    public float maxRssi;
    public String outputPath;
    public float bandwidth;
    public ApScanCache scanSource;
    public PrintStream reportStream;
    public PrintStream resultStream;
    public PrintStream summaryStream;
    public PrintStream traceStream;
    public PrintStream[] binStreams;
    /**
     * Ring of the last historySize direction values; historyPos marks the newest slot, and
     * recordOutcome reads that slot before it advances.
     */
    public int[] history;
    /**
     * Also the decision lag in processPack, which reads the Viterbi path this many steps before
     * its end.
     */
    public int historySize;
    public int historyPos;
    /**
     * TreeSet of RankedEntry, so iteration follows RankedEntry ordering, and the first k entries
     * in that order are the ones scored and written.
     */
    public Set ranked;
    /**
     * About 2.5066; it is the normalising factor of the log-normal density in gaussian and
     * likelihood.
     */
    public final double SQRT_2PI = Math.sqrt(2.0 * Math.PI);
    /**
     * One DoubleBuffer per bin. first holds per-class log means, second holds per-class variances
     * that finishModels turns into standard deviations, third holds the two crossing points, and
     * weight holds the overlap score.
     */
    public DoubleBuffer[] models;
    public int binCount;
    public Logger log;
    /**
     * Holds one Vector of Offset per class; recordOutcome appends to it and fitModels reads it
     * back.
     */
    public VectorPair histogramHolder;
    public int mode;
    public int sampleCount;
    public int maxSamples;
    public int resetInterval;
    public ViterbiDecoder tracker;
    /**
     * Number of packs processPack still refreshes the cache for but answers with 0 without
     * scoring; resetCounter sets it to maxSamples.
     */
    public int skipRemaining;
    public Updatable unusedSink;
    /**
     * Counts transitions from the previous decision (row) to the new decision (column);
     * processPack hands it to tracker.trainCounts on every retraining.
     */
    public int[][] confusion;
    /**
     * Start state for the next viterbiPath call, taken from element 1 of the previous path.
     */
    public int viterbiState;
    /**
     * Holds the direction argument of the previous processPack call, not its decision;
     * recordOutcome compares the current direction against it.
     */
    public int lastDecision;
    public int prevState;
    /**
     * Number of packs whose direction differed from the previous pack's direction.
     */
    public int changeCount;
    /**
     * Counts down once per scored pack; at zero the decoder is retrained and the countdown
     * restarts at resetInterval.
     */
    public int resetCountdown;
    public RecordingThread worker;
    public int capacity;
    /**
     * A value above zero enables the histograms, pairCounts and the report; it is the number of
     * RSSI bins per model.
     */
    public int outputBins;
    /**
     * Allocated only by allocateArrays; when it stays null, writeReport writes nothing.
     */
    public int[][][] binCounts;      // [class][model][bin]
    /**
     * matchRun and missRun measure the current streak of matching or missing decisions; after each
     * update at most one of them is non-zero.
     */
    public int matchRun;
    public int missRun;
    public int[][] pairCounts;       // [expected][actual]

    /**
     * Each checker is built in the constructor with this and registered under its own key, so a
     * changed setting value reaches the fields through its handler.
     */
    public org.cyvadex.ios.common.conf.ValueChecker pathChecker;
    public org.cyvadex.ios.common.conf.ValueChecker portChecker;
    public org.cyvadex.ios.common.conf.ValueChecker rangeChecker;
    public org.cyvadex.ios.common.conf.ValueChecker outputChecker;
    public org.cyvadex.ios.common.conf.ValueChecker countChecker;
    public org.cyvadex.ios.common.conf.ValueChecker limitChecker;
    public org.cyvadex.ios.common.conf.ValueChecker binChecker;
    public org.cyvadex.ios.common.conf.ValueChecker ratioChecker;
    public org.cyvadex.ios.common.conf.ValueChecker decayChecker;
    public org.cyvadex.ios.common.conf.ValueChecker ratioAChecker;
    public org.cyvadex.ios.common.conf.ValueChecker ratioBChecker;
    public org.cyvadex.ios.common.conf.ValueChecker bandwidthChecker;
    public org.cyvadex.ios.common.conf.ValueChecker ratioCChecker;
    public org.cyvadex.ios.common.conf.ValueChecker minBinChecker;
    public org.cyvadex.ios.common.conf.ValueChecker periodChecker;
    /**
     * Built in the constructor from the property under texts[60] followed by the value under
     * texts[54]; a missing property gives "null" through string concatenation.
     */
    public String configSummary;

    /**
     * initFields runs first because resetDefaults inside it sets capacity, and the capacity
     * argument must overwrite that value afterwards.
     */
    public AppConfig(final int capacity) {
        super();
        initFields();

        this.worker = new RecordingThread(this);
        // Example: capacity 0 or -5 gives 200; capacity 50 stays 50.
        this.capacity = capacity > 0 ? capacity : defaultCapacity;

        pathChecker = new ChoiceOptionHandler(this);
        portChecker = new NonNegativeIntHandler(this);
        rangeChecker = new FloatPairSettingHandler(this);
        outputChecker = new StringSettingHandler(this);
        countChecker = new PositiveIntSettingHandler(this);
        limitChecker = new MinIntervalSettingHandler(this);
        bandwidthChecker = new PositiveFloatListener(this);
        binChecker = new PositiveIntListener(this);
        ratioChecker = new ValueListUpdater(this);
        decayChecker = new SpaceSeparatedFloatsHandler(this);
        ratioAChecker = new FloatListLoader(this);
        ratioBChecker = new SecondaryFloatListLoader(this);
        ratioCChecker = new RatioSettingHandler(this);
        minBinChecker = new NonNegativeIntSetter(this);
        periodChecker = new IntSettingHandler(this);

        // Each putChecked call registers a key, its default value as a string and the checker that
        // handles values for that key.
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[40], fileNames[1], pathChecker);
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[59], Integer.toString(defaultPort), portChecker);
        // The two defaults are joined with nothing in between, so 0.0 and 50.0 give "0.050.0"; how
        // that string is split depends on rangeChecker.
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[44],
               Float.toString(defaultMinRssi) + "" + Float.toString(defaultMaxRssi), rangeChecker);
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[46], texts[50], outputChecker);
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[51], Integer.toString(defaultSampleCount), countChecker);
        // The default is Integer.MAX_VALUE, written as a decimal string.
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[56], Integer.toString(Integer.MAX_VALUE), limitChecker);
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[48], Float.toString(defaultBandwidth), bandwidthChecker);
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[55], Integer.toString(1), binChecker);
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[52], Float.toString(4f), ratioChecker);
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[47], Float.toString(defaultDecay), decayChecker);
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[53], Float.toString(defaultRatioA), ratioAChecker);
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[49], Float.toString(defaultRatioB), ratioBChecker);
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[42], Float.toString(defaultRatioC), ratioCChecker);
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[58], Integer.toString(minBinCount), minBinChecker);
        org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(texts[57], Integer.toString(defaultPeriod), periodChecker);
        // Falls back to texts[45] when no value is stored under texts[54].
        String configValue = org.cyvadex.ios.common.conf.ConfigManager.store.getOrDefault(texts[54], texts[45]);
        configSummary = org.cyvadex.ios.common.conf.ConfigManager.store.getProperty(texts[60]) + configValue;
        if (debugMode)
            org.cyvadex.ios.common.startup.AbstractService.instanceCount++;
    }

    /**
     * Creates the instance logger and the empty ranked set, and applies resetDefaults, which
     * already allocates models for one bin.
     */
    private void initFields() {
        log = Logger.getLogger(AppConfig.class);

        resetDefaults();

        ranked = new TreeSet<>(); // sortierte Menge fuer RankedEntry
    }

    /**
     * Schreibt die aktuellen Gewichte, fuellt die Histogramme und zaehlt Treffer fuer den erwarteten Zustand.
     */
    private void recordOutcome(int host, int decision) {
        // With history present, recentHost is the direction stored in the newest ring slot, which
        // is the previous pack's direction; without history it is the current direction. It is the
        // row used for pairCounts and the trace line.
        int recentHost = host;
        if (history != null) {
            recentHost = history[historyPos];
        }
        // Example: sampleCount 5 with 3 ranked entries gives k = 3, so only three weights are
        // written.
        int k = Math.min(sampleCount, ranked.size());
        StringBuffer sb = new StringBuffer();
        Iterator itr = ranked.iterator();
        for (int i = 0; i < k; i++) {
            RankedEntry re = (RankedEntry) itr.next();
            sb.append((i > 0 ? "\t" : "") + re.weight);
        }
        // Every '.' in the line becomes ',' before it is written.
        commaDecimals(sb);
        // host indexes a two-element array, so only directions 0 and 1 are accepted; resultStream
        // receives the same line for both.
        binStreams[host].println(sb);
        resultStream.println(sb);
        if (outputBins > 0) {
            int[][] cnt = binCounts[host];
            // delta is the RSSI width of one bin. Example: minRssi 0, maxRssi 50 and 6 bins give
            // delta 10, and a weight of 34 maps to (int)(3.4 + 0.5) = 3. With one bin the divisor
            // is zero, delta is infinite or NaN, and the expression yields bin 0.
            double delta = (maxRssi - minRssi) / (outputBins - 1);
            Iterator binItr = ranked.iterator();
            for (int i = 0; i < k; i++) {
                RankedEntry re = (RankedEntry) binItr.next();
                // Selects the model row from the entry's secondary key, using the same mapping
                // that fitModels and likelihood use.
                int secondaryValue = toBin(re.secondaryKey);
                double weightValue = re.weight;
                int bin = delta != 0 ? (int) ((weightValue - minRssi) / delta + 0.5) : 0;

                // Clamps the bin to 0..outputBins-1 so that weights outside the configured range
                // are counted in the edge bins.
                if (bin < 0) {
                    bin = 0;
                }
                if (bin > outputBins - 1) {
                    bin = outputBins - 1;
                }
                cnt[secondaryValue][bin]++;

                VectorPair vp = histogramHolder;
                // The Offset keeps the raw weight and the secondary key, so that fitModels can
                // rebuild per-bin log statistics later.
                Vector histogram = VectorPair.getVectors(vp)[host];
                Object offset = new Offset(this, weightValue, re.secondaryKey);
                histogram.add(offset);
            }
        }

        // Rows are the recent direction and columns are the decision.
        if (pairCounts != null) {
            pairCounts[recentHost][decision]++;
        }
        if (host != lastDecision)
            changeCount++;

        // Example: recentHost 1 and decision 0 write "10\t1\t-1".
        if (traceStream != null)
            traceStream.println(recentHost * 10 + "\t" + (decision * 8 + 1) + "\t" + (decision - recentHost));

        if (history != null) {
            // Advances the ring before storing, so historyPos always points at the newest value;
            // size 3 at position 2 wraps to 0.
            historyPos = (historyPos + 1) % historySize;
            history[historyPos] = host;
        }
    }

    public static void setMinRssi(AppConfig config, float minRssi) {
        config.minRssi = minRssi;
    }

    public static void setResetInterval(AppConfig config, int resetInterval) {
        config.resetInterval = resetInterval;
    }

    public static void setOutputPath(AppConfig config, String outputPath) {
        config.outputPath = outputPath;
    }

    public static WiFiDevice getWifiDevice(AppConfig config) {
        return config.wifiDevice;
    }

    public static int getCapacity(AppConfig config) {
        return config.capacity;
    }

    public static void setMaxRssi(AppConfig config, float maxRssi) {
        config.maxRssi = maxRssi;
    }

    public static Updatable getTracker(AppConfig config) {
        return config.unusedSink;
    }

    public static ObjectOutputStream getObjectOut(AppConfig config) {
        return config.objectOut;
    }

    public static VectorPair getHistogramHolder(AppConfig config) {
        return config.histogramHolder;
    }

    public static Logger getLog(AppConfig config) {
        return config.log;
    }

    /**
     * Replaces models with binCount fresh DoubleBuffers, which discards any fitted values.
     */
    public static void forceFit(AppConfig config) {
        config.allocateModels();
    }

    public static int getResetInterval(AppConfig config) {
        return config.resetInterval;
    }

    /**
     * Opens five output files named by texts. The first exception stops the remaining opens and
     * returns false, while streams opened before it stay assigned. reportStream is not opened
     * here, and while it is null the report text in processPack and collectSamples is skipped.
     */
    private boolean openStreams() {
        boolean success = true;
        try {
            binStreams = new PrintStream[2];
            // One stream per direction; binStreams[0] receives host 0 and binStreams[1] receives
            // host 1.
            binStreams[0] = new PrintStream(new FileOutputStream(texts[6]));
            binStreams[1] = new PrintStream(new FileOutputStream(texts[5]));
            resultStream = new PrintStream(new FileOutputStream(texts[2]));
            summaryStream = new PrintStream(new FileOutputStream(texts[8]));
            // The summary and trace files each get a header line before any data.
            summaryStream.println(texts[3]);
            traceStream = new PrintStream(new FileOutputStream(texts[4]));
            traceStream.println(texts[7]);
        } catch (Exception ex) {
            success = false;
        }
        return success;
    }

    /**
     * Flushes and closes each stream that is present and sets the field to null, so a second call
     * finds nothing to close.
     */
    private void closeStreams() {
        if (reportStream != null) {
            reportStream.flush();
            reportStream.close();
            reportStream = null;
        }
        if (summaryStream != null) {
            summaryStream.flush();
            summaryStream.close();
            summaryStream = null;
        }
        if (traceStream != null) {
            traceStream.flush();
            traceStream.close();
            traceStream = null;
        }
        if (binStreams != null) {
            int n = binStreams.length;
            for (int i = 0; i < n; i++) {
                PrintStream ps = binStreams[i];
                ps.flush();
                ps.close();
            }
            binStreams = null;
        }
        if (resultStream != null) {
            resultStream.flush();
            resultStream.close();
            resultStream = null;
        }
    }

    /**
     * Sizes models from the current binCount; a binCount of 0 gives an empty array.
     */
    private void allocateModels() {
        models = new DoubleBuffer[binCount];
        for (int i = 0; i < models.length; i++)
            models[i] = new DoubleBuffer(this);
    }

    /**
     * Berechnet Schnittpunkte und Gewicht der beiden Log-Normalverteilungen je Modell.
     */
    private void finishModels() {
        for (int i = 0; i < models.length; i++) {
            DoubleBuffer model = models[i];
            double m1 = model.first[0];
            double m2 = model.first[1];
            double v1 = model.second[0];
            double v2 = model.second[1];
            // These are the coefficients of the quadratic whose roots are the points where two
            // normal densities with means m1, m2 and variances v1, v2 are equal. Its discriminant
            // reduces to v1*v2*(b² - ln(v2/v1)*a).
            double a = v1 - v2;
            double b = m1 - m2;
            double discriminant = v1 * v2 * (b * b - Math.log(v2 / v1) * a);
            // For a negative discriminant the densities do not cross, and third keeps whatever
            // values it already held.
            if (discriminant >= 0) {
                double root = Math.sqrt(discriminant);
                // The roots (m2*v1 - m1*v2 ∓ root)/a are log-space crossing points; third[0] takes
                // the minus sign.
                model.third[0] = (m2 * v1 - m1 * v2 - root) / a;
                model.third[1] = (m2 * v1 - m1 * v2 + root) / a;
            }
            try {
                // Equals 0.5 + 0.5*(F1(t) - F0(t)), the mean of class 1's mass below t = third[0]
                // and class 0's mass above it, where F is each class's normal CDF in log space.
                // Any exception from Erf leaves weight unchanged.
                model.weight = (Erf.erf((model.third[0] - m2) / Math.sqrt(v2 + v2)) - Erf.erf((model.third[0] - m1) / Math.sqrt(v1 + v1))) * 0.25 + 0.5;

            } catch (Exception _ex) {
            }
            // Runs once per class (binCounts.length is 2). It turns each variance into a standard
            // deviation and each log crossing point back to the raw scale with exp, which is the
            // form gaussian and likelihood expect.
            for (int j = 0; j < binCounts.length; j++) {
                model.second[j] = Math.sqrt(model.second[j]);
                model.third[j] = Math.exp(model.third[j]);
            }

            // Orders the crossing points so third[0] is the one processPack uses as its threshold.
            // Example: {15, 4} becomes {4, 15}, {3, 8} becomes {8, 3}, and {20, 12} becomes {12,
            // 20}, while {4, 15} and {12, 20} stay unchanged.
            if (model.third[0] > 10 && model.third[1] < model.third[0] || model.third[0] < model.third[1] && model.third[1] <= 10) {
                double tmp = model.third[1];
                model.third[1] = model.third[0];
                model.third[0] = tmp;
            }
        }
    }

    /**
     * Creates the histogram and pair counters only when outputBins is positive. The output path is
     * then opened for reading and closed again, and any IOException is ignored.
     */
    private void allocateArrays() {
        if (outputBins > 0) {
            binCounts = new int[2][binCount][outputBins];
            pairCounts = new int[2][2];
            try {
                new FileInputStream(outputPath).close();
            } catch (IOException _ex) {
            }
        }
    }

    /**
     * Builds the whole report in one StringBuffer and writes it at the end. Sections: absolute
     * counts, relative counts, model parameters, model densities, the transition summary, the pair
     * summary and the match rate. Any exception discards the report.
     */
    private void writeReport() {
        if (binCounts != null) {
            try {
                PrintStream out = new PrintStream(new FileOutputStream(outputPath));
                // k is the number of steps between the first and last bin centre.
                int k = outputBins - 1;
                StringBuffer sb = new StringBuffer();
                // Models are refitted from histogramHolder here, so the report reflects every
                // outcome recorded up to shutdown.
                fitModels();
                float minS = getMinSignal();
                float maxS = getMaxSignal();
                float delta = maxS - minS;
                // Column totals from the absolute pass are kept and reused as denominators in the
                // relative pass.
                int[][] sums = new int[binCounts.length][binCounts[0].length];
                // absolute Haeufigkeiten
                for (int host = 0; host < binCounts.length; host++) {
                    int[][] outer = binCounts[host];
                    sb.append(texts[22]);
                    sb.append(host == 0 ? texts[24] : texts[38]);
                    sb.append(texts[39]);
                    for (int ap = 0; ap < outer.length; ap++)
                        sb.append((ap > 0 ? "\t" : "") + "" + ((ap * delta) / (float) binCount + minS) + "" + (((ap + 1) * delta) / (float) binCount + minS) + "");

                    sb.append(texts[26]);
                    for (int bin = 0; bin < outer[0].length; bin++) {
                        float rssiValue;
                        if (k == 1) {
                            rssiValue = minRssi;
                        } else {
                            // Linear interpolation of the bin's RSSI value. Example: min 0, max 50
                            // and 6 bins give k = 5, and bin 3 becomes 30.0. When k is 1, every
                            // bin is labelled with minRssi.
                            rssiValue = (minRssi * (k - bin) + maxRssi * bin) / k;
                        }
                        sb.append(rssiValue + "\t");

                        for (int ap = 0; ap < outer.length; ap++) {
                            int value = outer[ap][bin];
                            sb.append((ap > 0 ? "\t" : "") + value);
                            sums[host][ap] += value;
                        }

                        sb.append("\n");
                    }
                    sb.append(texts[15]);
                }
                // relative Haeufigkeiten
                for (int host = 0; host < binCounts.length; host++) {
                    int[][] matrix = binCounts[host];
                    sb.append(texts[22]);
                    sb.append(host == 0 ? texts[24] : texts[38]);
                    sb.append(texts[39]);
                    for (int ap = 0; ap < matrix.length; ap++)
                        sb.append((ap > 0 ? "\t" : "") + "" + ((ap * delta) / (float) binCount + minS) + "" + (((ap + 1) * delta) / (float) binCount + minS) + "");

                    sb.append(texts[26]);
                    for (int bin = 0; bin < matrix[0].length; bin++) {
                        float rssiValue;
                        if (k == 1) {
                            rssiValue = minRssi;
                        } else {
                            rssiValue = (minRssi * (k - bin) + maxRssi * bin) / k;
                        }
                        sb.append(rssiValue + "\t");

                        for (int ap = 0; ap < matrix.length; ap++) {
                            // Share of the model column's total in this bin; a column with no
                            // counts gives NaN (0/0 in float).
                            float v = (float) matrix[ap][bin] / (float) sums[host][ap];
                            sb.append((ap > 0 ? "\t" : "") + v);
                        }

                        sb.append("\n");
                    }
                    sb.append(texts[15]);
                }
                // Modellparameter
                sb.append(texts[23]);
                for (int host = 0; host < binCounts.length; host++) {
                    int[][] matrix = binCounts[host];
                    sb.append((host == 0 ? texts[19] : texts[14]) + texts[33]);

                    for (int ap = 0; ap < matrix.length; ap++) {
                        // By now finishModels has run, so first is the log mean and second is the
                        // standard deviation.
                        float mean = (float) models[ap].first[host];
                        sb.append((ap > 0 ? "\t" : "") + mean);
                    }

                    sb.append(texts[30]);
                    for (int ap = 0; ap < matrix.length; ap++) {
                        float var = (float) models[ap].second[host];
                        sb.append((ap > 0 ? "\t" : "") + var);
                    }

                    sb.append("\n");
                }
                // Writes both crossing points and the overlap weight for each model, one
                // tab-separated row each.
                sb.append(texts[31]);
                for (int ap = 0; ap < binCounts[0].length; ap++)
                    sb.append((ap > 0 ? "\t" : "") + (float) models[ap].third[0]);
                sb.append(texts[21]);
                for (int ap = 0; ap < binCounts[0].length; ap++)
                    sb.append((ap > 0 ? "\t" : "") + (float) models[ap].third[1]);
                sb.append(texts[27]);
                for (int ap = 0; ap < binCounts[0].length; ap++)
                    sb.append((ap > 0 ? "\t" : "") + (float) models[ap].weight);
                sb.append(texts[26]);
                sb.append(texts[34]);
                // Dichtefunktionen der Modelle
                for (int host = 0; host < binCounts.length; host++) {
                    int[][] check = binCounts[host];
                    sb.append((host == 0 ? texts[19] : texts[14]) + "\n");
                    for (int bin = 0; bin < check[0].length; bin++) {
                        float value;
                        if (k == 1) {
                            value = minRssi;
                        } else {
                            value = (minRssi * (k - bin) + maxRssi * bin) / k;
                        }
                        sb.append(value + "\t");
                        for (int ap = 0; ap < check.length; ap++) {
                            // Evaluates the fitted log-normal density of each model at the bin's
                            // RSSI value.
                            float p = (float) gaussian(value, models[ap].first[host], models[ap].second[host]);
                            sb.append((ap > 0 ? "\t" : "") + p);
                        }

                        sb.append("\n");
                    }

                }
                sb.append(texts[26]);
                // confusion rows are the previous decision, so rowA and rowB count transitions out
                // of states 0 and 1, and mBA + mAB counts state switches.
                int mAA = confusion[0][0];
                int mAB = confusion[0][1];
                int mBA = confusion[1][0];
                int mBB = confusion[1][1];
                int rowA = mAA + mAB;
                int rowB = mBA + mBB;
                sb.append(texts[29]);
                float total = rowA + rowB;
                sb.append(texts[20] + rowA + texts[37] + rowA * 100f / total + texts[36]
                        + texts[35] + (mBB + mAB) + texts[37] + rowB * 100f / total + texts[36]
                        + texts[17] + mAB + texts[37] + mAB * 100f / total + texts[36]
                        + texts[32] + mBA + texts[37] + mBA * 100f / total + texts[36]
                        + texts[25] + (mBA + mAB) + "\n");
                sb.append(texts[28]);
                // The same layout is filled from pairCounts (direction by decision), followed by
                // changeCount.
                mAA = pairCounts[0][0];
                mAB = pairCounts[0][1];
                mBA = pairCounts[1][0];
                mBB = pairCounts[1][1];
                rowA = mAA + mAB;
                rowB = mBA + mBB;
                total = rowA + rowB;
                sb.append(texts[20] + rowA + texts[37] + rowA * 100f / total + texts[36]
                        + texts[35] + rowB + texts[37] + rowB * 100f / total + texts[36]
                        + texts[25] + changeCount + "\n");
                int sum = 0;
                for (int i = 0; i < pairCounts.length; i++)
                    for (int j = 0; j < pairCounts[i].length; j++)
                        sum += pairCounts[i][j];

                // Diagonal share of all pairs. Example: counts 30, 5, 10 and 55 give 85/100 = 0.85
                // and an error of 0.15; no pairs give NaN.
                float matchRate = (float) (pairCounts[0][0] + pairCounts[1][1]) / (float) sum;
                sb.append(texts[16] + matchRate + "\n");
                sb.append(texts[18] + (1.0F - matchRate) + "\n");
                commaDecimals(sb);
                out.print(sb);
                out.close();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Returns the decision 0 or 1 for one pack, or 0 for a null pack or a skipped pack. A negative
     * direction means the true class is unknown, so no outcome statistics are updated.
     */
    public final int processPack(MeasurementPack mp, int direction) {
        int decision;
        if (mp != null) {
            // The cache must be updated and advanced before collectSamples reads its entries, and
            // weights are filled only after the ranked set has been rebuilt.
            scanSource.updateFromScan(mp);
            scanSource.advance();
            collectSamples();
            updateSampleValues();
            StringBuffer sb = new StringBuffer();
            if (reportStream != null) {
                sb.append(texts[13]);
                int i = 0;
                for (Iterator itr = ranked.iterator(); itr.hasNext(); i++) {
                    RankedEntry re = (RankedEntry) itr.next();
                    sb.append((i > 0 ? texts[10] : "") + re.weight);
                }
                sb.append(texts[12]);
            }
            // Skipped packs still refresh the cache but leave the decoder, counters and
            // lastDecision untouched.
            if (skipRemaining >= 1) {
                skipRemaining--;
                return 0;
            }
            int k = Math.min(ranked.size(), sampleCount);
            double[] probs = new double[2];
            switch (mode) {
                case 0:
                    // ungerade Anzahl, damit kein Gleichstand entsteht
                    if (k > 0 && (k & 1) == 0)
                        k--;

                    // With no models, both scores stay 0. Each entry's weight is capped at 80 and
                    // votes for the side of its model's threshold, weighted by distance. Example:
                    // threshold 40 and weight 20 add 0.5 to probs[0], while weight 60 adds 20/41 ≈
                    // 0.49 to probs[1].
                    if (models != null) {
                        Iterator itr = ranked.iterator();
                        for (int i = 0; i < k; i++) {
                            RankedEntry re = (RankedEntry) itr.next();
                            int bin = toBin(re.secondaryKey);
                            double weight = Math.min(re.weight, 80.0);
                            double threshold = models[bin].third[0];
                            int side = weight <= threshold ? 0 : 1;
                            probs[side] += side == 0 ? 1.0 - weight / threshold : (weight - threshold) / (81.0 - threshold);
                        }
                    }
                    break;
                case 1:
                    for (int ix = 0; ix < 2; ix++) {
                        // In likelihood mode each class's score is the joint log-normal density of
                        // the first k weights under that class's parameters.
                        probs[ix] = likelihood(ranked, ix);
                        if (reportStream != null)
                            sb.append((ix > 0 ? texts[10] : "") + probs[ix]);
                    }
                    break;
            }

            if (reportStream != null) {
                sb.append("\n");
                reportStream.println(sb);
            }

            // Scores are scaled so class 0 becomes 1.0. Example: {0.02, 0.06} becomes {1.0, 3.0}.
            // A zero class-0 score is replaced by 1e-30 to avoid dividing by zero.
            double norm = probs[0] > 0.0 ? probs[0] : 1.0e-30;
            for (int ix = 0; ix < 2; ix++) {
                double prob = 1.0 / norm * probs[ix];
                tracker.models[ix].add(prob);
            }

            // The path is decoded from the stored start state. The decision is read historySize
            // steps before the end, so it lags the newest pack; with historySize 1 and a path of
            // length 5 it is path[3].
            int[] path = tracker.viterbiPath(viterbiState);
            viterbiState = path[1];
            decision = path[path.length - 1 - historySize];
            confusion[prevState][decision]++;
            prevState = decision;
            // Example: with resetInterval 100, the decoder is retrained from the transition counts
            // every 100 scored packs.
            if (--resetCountdown <= 0) {
                resetCountdown = resetInterval;
                tracker.trainCounts(confusion);
            }
            if (direction >= 0) {
                recordOutcome(direction, decision);

                // Each finished streak is written to the summary, matches as positive numbers and
                // misses as negative ones. Example: match, match, miss, miss, match writes 2 and
                // then -2.
                if (missRun == 0) {
                    if (decision == direction) {
                        matchRun++;
                    } else {
                        missRun++;
                        summaryStream.println(matchRun);
                        matchRun = 0;
                    }
                } else if (decision == direction) {
                    matchRun++;
                    summaryStream.println(-missRun);
                    missRun = 0;
                } else {
                    missRun++;
                }
            }
        } else {
            decision = 0;
        }
        // Stores the direction, not the decision, for the next call's change check.
        lastDecision = direction;
        return decision;
    }

    /**
     * Log-normal density at x, with mean and standard deviation of ln x; x must be positive for a
     * finite result.
     */
    public final double gaussian(double x, double mean, double var) {
        double t = (Math.log(x) - mean) / var;
        return Math.exp(-0.5 * t * t) / (SQRT_2PI * var * x);
    }

    /**
     * Multiplies the log-normal densities of the first k weights for one class. The exponents are
     * summed and exp is applied once, divided by the product of the denominators. With no entries
     * the result is 1.0; NaN weights are skipped, and tiny weights are raised to 1e-7 before the
     * log.
     */
    public final double likelihood(Set refs, int model) {
        double val = 1.0;
        int k = Math.min(refs.size(), sampleCount);
        if (k > 0) {
            double sum = 0.0;
            Iterator itr = refs.iterator();
            for (int i = 0; i < k; i++) {
                RankedEntry re = (RankedEntry) itr.next();
                double v = re.weight;
                if (v <= 1.0000000031710769E-030)
                    v = 1.0e-07;

                if (!Double.isNaN(v)) {
                    int c = toBin(re.secondaryKey);
                    double m1 = models[c].first[model];
                    double v1 = models[c].second[model];
                    val *= SQRT_2PI * v1 * v;
                    double lnTerm = Math.log(v);
                    double z = (lnTerm - m1) / v1;
                    sum += -0.5 * z * z;
                }
            }
            val = Math.exp(sum) / val;
        }
        return val;
    }

    public final int toBin(double value) {
        // Scales a value to a model index. Example: binCount 3, maximum signal 90 and value 45
        // give (int)1.5 = 1.
        return (int) (value * (double) binCount / getMaxSignal());
    }

    /**
     * Rebuilds ranked from cache entries that hold at least half of maxSamples readings, rounded
     * up. Example: (10 + 1) >> 1 = 5.
     */
    public final void collectSamples() {
        ranked.clear();
        int threshold = maxSamples + 1 >> 1;
        for (Iterator itr = scanSource.entries.iterator(); itr.hasNext(); ) {
            TimedBuffer tb = (TimedBuffer) itr.next();
            if (tb.buffer.getCount() >= threshold) {
                ranked.add(new RankedEntry(this, tb));
            }
        }
        if (reportStream != null) {
            for (Iterator itr = ranked.iterator(); itr.hasNext(); ) {
                RankedEntry re = (RankedEntry) itr.next();
                reportStream.println(texts[11] + re.primaryKey + texts[10] + re.secondaryKey + texts[11] + org.cyvadex.ios.nav.dev.MacAddressUtil.formatMac(re.entry.timestamp));
            }
        }
    }

    /**
     * Sets each entry's weight to the mean of its buffered readings; this must follow
     * collectSamples, which creates the entries.
     */
    public final void updateSampleValues() {
        for (Iterator itr = ranked.iterator(); itr.hasNext(); ) {
            RankedEntry re = (RankedEntry) itr.next();
            re.weight = re.entry.buffer.getMean();
        }
    }

    /**
     * Replaces every '.' in the buffer, in text as well as numbers, so the output uses decimal
     * commas.
     */
    public final void commaDecimals(StringBuffer sb) {
        for (int i = sb.length() - 1; i >= 0; i--) {
            if (sb.charAt(i) == '.')
                sb.setCharAt(i, ',');
        }
    }

    /**
     * Waits up to interval milliseconds for the recording thread to end; under Thread.join an
     * interval of 0 waits without limit. An interrupt is only logged at trace level.
     */
    @Override
    public final void onUpdate(final long interval) {
        if (worker != null) {
            try {
                worker.join(interval);
            } catch (InterruptedException ie) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(texts[1] + worker.getName() + texts[0]);
                }
            }
        }
    }

    /**
     * Restores the tunable values and reallocates models for a single bin. minRssi, maxRssi and
     * outputPath are not changed here.
     */
    public final void resetDefaults() {
        mode = defaultMode;
        sampleCount = defaultSampleCount;
        maxSamples = defaultMaxSamples;
        bandwidth = defaultBandwidth;
        resetInterval = defaultPeriod;
        binCount = 1;
        historySize = 1;
        capacity = defaultCapacity;

        allocateModels();
    }

    /**
     * Flags the thread to stop, then polls every 100 ms for as long as it reports blocked. Only
     * after that does it flush the object stream, finish the gzip stream and close. Any exception
     * while closing is ignored.
     */
    public final void stopWorker() {
        worker.stopped = true;

        while (worker.blocked) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }

        try {
            if (objectOut != null) {
                objectOut.flush();
                gzipOut.finish();
                objectOut.close();
                objectOut = null;
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Resets the decoder state and counters before building the cache (sized by maxSamples), a new
     * decoder, the streams, the arrays and the history ring. It returns false when no WiFi device
     * is registered, but setup continues anyway.
     */
    @Override
    public final boolean doInitialize() {
        resetCountdown = resetInterval;
        confusion = new int[2][2];
        viterbiState = 0;
        lastDecision = 0;
        prevState = 0;
        changeCount = 0;
        scanSource = new ApScanCache(maxSamples);

        createTracker();
        boolean ok = true;
        wifiDevice = (WiFiDevice) org.cyvadex.ios.common.dev.DeviceRegistry.findByKey(texts[9], 0);

        ok = ok && wifiDevice != null;
        openStreams();
        allocateArrays();
        histogramHolder = new VectorPair(this);
        // With historySize 0, or in debug mode, history ends up null, and recordOutcome then uses
        // the current direction as recentHost.
        if (historySize > 0) {
            history = new int[historySize];
            historyPos = 0;
            if (!debugMode) {
                return ok;
            }
        }
        history = null;
        return ok;
    }

    /**
     * The report is written while the streams are still open, then the streams are closed, and the
     * recording thread is stopped last.
     */
    @Override
    public final void doShutdown() {
        writeReport();
        closeStreams();
        stopWorker();
    }

    /**
     * A fresh two-state decoder on every initialisation, so earlier observations and training are
     * discarded.
     */
    public final void createTracker() {
        tracker = new ViterbiDecoder(2);
    }

    @Override
    public final boolean doStart() {
        return true;
    }

    /**
     * Only sets the flag; unlike stopWorker it neither waits for the thread nor closes the object
     * stream.
     */
    @Override
    public final void doStop() {
        worker.stopped = true;
    }

    /**
     * Schaetzt Mittelwert und Varianz der logarithmierten Werte je Modell und Klasse.
     */
    public final void fitModels() {
        models = null;
        if (binCounts != null) {
            allocateModels();
            for (int i = 0; i < VectorPair.getVectors(histogramHolder).length; i++) {
                VectorPair vp = histogramHolder;
                Vector rows = VectorPair.getVectors(vp)[i];
                double[] sum = new double[binCount];
                double[] sum2 = new double[binCount];
                int[] count = new int[binCount];
                for (Iterator itr = rows.iterator(); itr.hasNext(); ) {
                    Offset off = (Offset) itr.next();
                    double v = off.coordX;
                    int k = toBin(off.coordY);
                    // Values below 0.1 are raised to 0.1 so the log stays finite, about -2.30.
                    if (v < 0.10000000149011612) {
                        v = 0.10000000149011612;
                    }
                    v = Math.log(v);
                    sum[k] += v;
                    sum2[k] += v * v;
                    count[k]++;
                }

                for (int ix = 0; ix < binCount; ix++) {
                    int n = count[ix];
                    if (n > 0) {
                        models[ix].first[i] = sum[ix] / (double) n;
                        models[ix].second[i] = (sum2[ix] - sum[ix] * sum[ix] / (double) n) / (double) n;
                    } else {
                        models[ix].second[i] = Double.NaN;
                        models[ix].first[i] = Double.NaN;
                    }

                }

            }

            finishModels();
        }
    }

    public final float getMinSignal() {
        // Looks the device up on every call; both getters return 0 when no device is registered.
        WiFiDevice device = (WiFiDevice) org.cyvadex.ios.common.dev.DeviceRegistry.findByKey(texts[9], 0);
        return device != null ? device.getMinSignal() : 0;
    }

    public final float getMaxSignal() {
        WiFiDevice device = (WiFiDevice) org.cyvadex.ios.common.dev.DeviceRegistry.findByKey(texts[9], 0);
        return device != null ? device.getScale() : 0;
    }

    public final void resetCounter() {
        // Makes the next maxSamples packs skip scoring.
        skipRemaining = maxSamples;
    }

    static {
        // Fills the 61 entries of texts one per loop pass.
        String[] strings = new String[61];
        String raw = "";
        int idx = -1;
        int stringIdx = 0;
        decode:
        while (true) {
            char[] c = raw.toCharArray();
            for (int i = 0, n = c.length; n > i; i++) {
                // Each character is XORed with a repeating cycle of five values, selected by its
                // position modulo 5.
                c[i] ^= (new int[]{5, 89, 22, 77, 111})[i % 5];
            }
            String s = new String(c).intern();
            // idx starts at -1, so the default branch fills slot 0, cases 0 to 58 fill slots 1 to
            // 59, and case 59 fills slot 60 and leaves the labelled loop.
            switch (idx) {
                default: {
                    idx = 0;
                    strings[stringIdx++] = s;
                    raw = "";
                    break;
                }
                case 0: {
                    idx = 1;
                    strings[stringIdx++] = s;
                    raw = "";
                    break;
                }
                case 1: {
                    idx = 2;
                    strings[stringIdx++] = s;
                    raw = "";
                    break;
                }
                case 2: {
                    idx = 3;
                    strings[stringIdx++] = s;
                    raw = "";
                    break;
                }
                case 3: {
                    idx = 4;
                    strings[stringIdx++] = s;
                    raw = "";
                    break;
                }
                case 4:
                    idx = 5;
                    strings[stringIdx++] = s;
                    raw = "";
                    break;
                case 5:
                    idx = 6;
                    strings[stringIdx++] = s;
                    raw = "";
                    break;
                case 6:
                    idx = 7;
                    strings[stringIdx++] = s;
                    raw = "";
                    break;
                case 7:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 8;
                    break;
                case 8:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 9;
                    break;
                case 9:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 10;
                    break;
                case 10:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 11;
                    break;
                case 11:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 12;
                    break;
                case 12:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 13;
                    break;
                case 13:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 14;
                    break;
                case 14:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 15;
                    break;
                case 15:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 16;
                    break;
                case 16:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 17;
                    break;
                case 17:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 18;
                    break;
                case 18:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 19;
                    break;
                case 19:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 20;
                    break;
                case 20:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 21;
                    break;
                case 21:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 22;
                    break;
                case 22:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 23;
                    break;
                case 23:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 24;
                    break;
                case 24:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 25;
                    break;
                case 25:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 26;
                    break;
                case 26:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 27;
                    break;
                case 27:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 28;
                    break;
                case 28:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 29;
                    break;
                case 29:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 30;
                    break;
                case 30:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 31;
                    break;
                case 31:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 32;
                    break;
                case 32:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 33;
                    break;
                case 33:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 34;
                    break;
                case 34:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 35;
                    break;
                case 35:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 36;
                    break;
                case 36:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 37;
                    break;
                case 37:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 38;
                    break;
                case 38:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 39;
                    break;
                case 39:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 40;
                    break;
                case 40:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 41;
                    break;
                case 41:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 42;
                    break;
                case 42:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 43;
                    break;
                case 43:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 44;
                    break;
                case 44:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 45;
                    break;
                case 45:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 46;
                    break;
                case 46:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 47;
                    break;
                case 47:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 48;
                    break;
                case 48:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 49;
                    break;
                case 49:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 50;
                    break;
                case 50:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 51;
                    break;
                case 51:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 52;
                    break;
                case 52:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 53;
                    break;
                case 53:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 54;
                    break;
                case 54:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 55;
                    break;
                case 55:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 56;
                    break;
                case 56:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 57;
                    break;
                case 57:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 58;
                    break;
                case 58:
                    strings[stringIdx++] = s;
                    raw = "";
                    idx = 59;
                    break;
                case 59:
                    strings[stringIdx++] = s;
                    break decode;
            }
        }
        // LOG is created after texts is assigned, completing the class's static setup.
        texts = strings;
        LOG = Logger.getLogger(AppConfig.class);
    }
}
