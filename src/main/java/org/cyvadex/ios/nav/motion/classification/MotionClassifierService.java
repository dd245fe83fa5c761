/*
 * A threaded service that feeds sensor samples into the FeatureClassifier on a fixed period and
 * forwards results and raw data to the FileWriterThread. doInitialize looks up the SensorRecorder
 * and FeatureClassifier in the RegistryHub and registers two config listeners. execute then
 * configures the classifier once and, until stopped, drains acceleration, magnetic-field and gyro
 * samples, adds them to the classifier, calls classify and sleeps. The enabled flag, set by
 * EnabledConfigListener, decides whether raw samples are written out and whether onResult receives
 * classifier rankings. IntervalConfigListener changes the loop period.
 */
package org.cyvadex.ios.nav.motion.classification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Clock;
import org.cyvadex.ios.common.ConfigDefaults;
import org.cyvadex.ios.common.Ranking;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.ResultListener;
import org.cyvadex.ios.common.conf.ConfigReader;
import org.cyvadex.ios.common.conf.ValueChecker;
import org.cyvadex.ios.common.startup.ThreadedStartable;
import org.cyvadex.ios.common.util.ThreadUtil;
import org.cyvadex.ios.nav.data.AccelerationData;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.GyroData;
import org.cyvadex.ios.nav.data.MFSData;
import org.cyvadex.ios.nav.motion.classification.feature.AccLineTrigger;
import org.cyvadex.ios.nav.motion.classification.feature.AverageAboveLine;
import org.cyvadex.ios.nav.motion.classification.feature.GyroMfsGate;
import org.cyvadex.ios.nav.motion.classification.feature.SustainedMotionCounter;
import org.cyvadex.ios.nav.motion.classification.feature.VarianceAverageGate;
import org.cyvadex.ios.nav.motion.classification.feature.VarianceInBandBelowLine;
import org.cyvadex.ios.nav.ref.locator.FileWriterThread;
import org.cyvadex.ios.nav.ref.locator.SensorDataSet;
import org.cyvadex.ios.nav.ref.locator.SensorType;
import org.cyvadex.ios.nav.ref.locator.TimeStamp;
import org.cyvadex.ios.nav.ref.locator.TimestampedName;
import org.cyvadex.ios.nav.tool.SensorRecorder;

public class MotionClassifierService extends ThreadedStartable implements ResultListener<FeatureKind> {
	
	/**
	 * Set only by EnabledConfigListener; dispatchData checks it before writing samples.
	 */
	private boolean running = false;
	
	private FeatureClassifier classifier = null;
	private SensorRecorder dataSource = null;
	/**
	 * Initial loop period, parsed from the same string that doInitialize gives as the interval
	 * key's default. IntervalConfigListener replaces it.
	 */
	private long interval = Long.parseLong(MotionClassifierService.strings[0]);
	
	@Override
	public final boolean doInitialize() {
		// Each failed lookup logs and returns false before any config listener is registered.
		dataSource = (SensorRecorder) RegistryHub.find(SensorRecorder.class);
		if (dataSource == null) {
			log.error(strings[4]);
			return false;
		}
		
		classifier = (FeatureClassifier) RegistryHub.find(FeatureClassifier.class);	
		if (classifier == null) {
			log.error(strings[3]);
			return false;
		}	
		
		// Listeners are registered only after both lookups succeed because EnabledConfigListener
		// dereferences owner.classifier.
		setConfig(strings[2],
				ConfigDefaults.FLAG_VALUE,
				new EnabledConfigListener(this));
		setConfig(strings[1],
				MotionClassifierService.strings[0],
		        new IntervalConfigListener(this));
		return true;
	}

	/**
	 * Registers seven feature evaluators with their tuning arrays, loads optional feature keys and
	 * the required input key list, then builds the classifier. It returns true only when a
	 * non-empty input list is accepted by configureFeatures, yet build runs whenever classifier is
	 * non-null.
	 */
	private boolean configure() {
		if (classifier == null) {
			return false;
		}
		boolean ok = false;
		// The same lineVariances and lineAverages array instances go to six of the seven
		// evaluators below; SustainedMotionCounter is the one that does not take them.
		double[] lineVariances = {0,200};
		double[] lineAverages = {16,0};
		double[] triggerLimits = {0.05,9,3};
		double[] gateLimits = {3,4,3.5E-5};
		double[] varianceBand = {9,Double.POSITIVE_INFINITY};
		double[] numeratorCoefficients = {1,3,100,2,200};
		classifier.add(strings[18], new AverageAboveLine(50, lineVariances, lineAverages));
		classifier.add(strings[13], new VarianceInBandBelowLine(50, lineVariances, lineAverages, new double[]{0.05,Double.POSITIVE_INFINITY}));
		// This registration and the one above differ only in their band, which splits at 0.05: the
		// one above covers 0.05 up to positive infinity, and this one covers negative infinity up
		// to 0.05.
		classifier.add(strings[7], new VarianceInBandBelowLine(50, lineVariances, lineAverages, new double[]{Double.NEGATIVE_INFINITY,0.05}));
		// The last array matches numeratorCoefficients except for its first two entries, which are
		// 3.5 and positive infinity instead of 1 and 3.
		classifier.add(strings[14], new AccLineTrigger(50, lineVariances, lineAverages, triggerLimits, 2, numeratorCoefficients, new double[]{3.5,Double.POSITIVE_INFINITY,100,2,200}));
		classifier.add(strings[6], new SustainedMotionCounter(TUNE_IN, KICK_IN_MIN));
		classifier.add(strings[16], new GyroMfsGate(50, lineVariances, lineAverages, gateLimits,10));
		classifier.add(strings[12], new VarianceAverageGate(50, lineVariances, lineAverages, varianceBand,3));
        // Feature keys are numbered from 1, while input keys are numbered from 0.
        List<String> featureList = readKeyList(strings[9],1);
        if (featureList!=null && !featureList.isEmpty()) {
            int successLoad = classifier.load(featureList);
            // load returns how many keys it took, and any shortfall is only warned about;
            // configuration goes on.
            if (successLoad != featureList.size()) {
                log.warn(strings[11] + successLoad + strings[10] + featureList.size() + strings[17]);
            }
        }
		List<String> inputList = readKeyList(strings[8],0);
		// An empty or missing input list leaves ok false, so execute will not start its loop.
		if (inputList==null || inputList.isEmpty()) {
			log.error(strings[5]);
        } else if (classifier.configureFeatures(inputList)) {
    		ok  = true;
		} else {
			log.error(strings[15]);
			// FeatureKind.toggle decides whether a second error line is logged.
			if (FeatureKind.toggle != 0) {
				log.error(strings[5]);
			}
		}
		// Runs even when ok is false, so the classifier is built whatever the input-key outcome.
		classifier.build();	
		return ok;
	}
	
	@Override
	public final void doShutdown() {
		// removeListener does nothing if classifier was never found.
		removeListener(this);		
	}

	@Override
	public final void execute() {	
		// Configuration happens once, on this thread. On failure the thread returns and no
		// sampling takes place.
		boolean ok = configure();
		if (!ok) {
			return;
		}
		while (!stopped) {
			// The start time of each pass lets the elapsed work time go to sleepRemaining along
			// with interval, which is read fresh each pass, so a config change takes effect on the
			// next iteration.
			long x = Clock.now();
			
            if (dataSource != null) {
                AccelerationData samples[] = dataSource.takeAccelerations();
                // A null or empty batch skips both the classifier and the file output.
                if (samples != null && samples.length > 0) {
                    // Samples always reach the classifier; dispatchData writes them only while
                    // running is true.
                    classifier.addAll(Arrays.asList(samples));
                    
                    dispatchData(SensorType.ACCELERATION_SENSOR, samples);
                }
        
                MFSData[] mfsSamples = dataSource.takeMfs();
                if (mfsSamples != null && mfsSamples.length > 0) {
                	classifier.addAll(Arrays.asList(mfsSamples));
                	
                	dispatchData(SensorType.MAGNETIC_FIELD_SENSOR, mfsSamples);
                }
                
                GyroData[] gyroSamples = dataSource.takeGyros();
                if (gyroSamples != null && gyroSamples.length > 0) {
                    classifier.addAll(Arrays.asList(gyroSamples));  
                    
                    dispatchData(SensorType.GYROSCOPE_SENSOR, gyroSamples);
                }
                
        		// classify runs on every pass, even when no new samples arrived.
        		classifier.classify();
            }
            ThreadUtil.sleepRemaining(Clock.now() - x, interval);
		}
	}

    /**
     * The casts below rely on the caller pairing each SensorType with the matching array type, for
     * example AccelerationData[] with ACCELERATION_SENSOR; a mismatch throws ClassCastException.
     */
    private void dispatchData(SensorType type, Data[] data) {
        if (running) {
            SensorDataSet ds = null;
            
            switch(type) {
            case ACCELERATION_SENSOR:
                ds = new SensorDataSet((AccelerationData[])data);
                break;
                
            case GYROSCOPE_SENSOR:
                ds = new SensorDataSet((GyroData[])data);
                break;
            case MAGNETIC_FIELD_SENSOR:
                ds = new SensorDataSet((MFSData[])data);
                break;                
            // Any other type builds no dataset, so nothing is written.
            default: // nothing
                break;
            }
            
            if (ds != null) {
                FileWriterThread.getInstance().onPosition(null, ds);
            }
        }
    }
    
	@Override
	public final void onResult(Ranking<FeatureKind> ranking) {
		FileWriterThread.getInstance().onPosition(null,
				new TimestampedName(ranking.getBest().toString(),
                ranking.getCreatedAt()));
		
		FileWriterThread.getInstance().onPosition(null,
			    new TimeStamp());
	}
	
	public final void addListener(ResultListener<FeatureKind> listener) {
		// Does nothing before doInitialize has found the classifier.
		if (classifier != null) {
			classifier.addListener(listener);
		}
	}
	
	public final void removeListener(ResultListener<FeatureKind> listener) {
		if (classifier != null) {
			classifier.removeListener(listener);
		}
	}
	
	// Collects the values of consecutively numbered keys, starting at key + firstVal.
	private List<String> readKeyList(String key, int firstVal) {
        List<String> list = new ArrayList<String>();
        String value = ConfigReader.INSTANCE.read(key+firstVal);
        int i = firstVal;
        // Stops at the first missing or empty value, so numbering must be contiguous: with key1,
        // key2 and key4 present and a start of 1, only key1 and key2 are read. The result is never
        // null.
        while (value != null && value.isEmpty() == !true) {
            list.add(value);
            value = ConfigReader.INSTANCE.read(key + (++i));
        }
        return list;		
	}
	
	private static class EnabledConfigListener implements ValueChecker {
		private final MotionClassifierService owner;

		public EnabledConfigListener(MotionClassifierService mcService) {
			this.owner = mcService;
		}
		
		@Override
		public boolean check(final String key, final String value) {			
			// Boolean.parseBoolean yields true only for "true" in any case; any other value, null
			// included, turns output off.
			owner.running = Boolean.parseBoolean(value);
			if (owner.running) {
				log.info(strings[0]);
				owner.classifier.addListener(owner);
			} else {
				log.info(strings[1]);
				owner.classifier.removeListener(owner);
			}
			// Every value is accepted.
			return true;
		}

		/**
		 * Shadows the outer strings table, so strings[i] in this class refers to these two
		 * entries, while log is the outer class's logger.
		 */
		private static final String[] strings;
		static {
			strings = new String[2];
			strings[0] = decode("");
			strings[1] = decode("");
		}

		// Strings are stored XOR-masked with a five-position repeating pattern.
		private static String decode(final String masked) {
			char[] chars = masked.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ mask(i % 5));
			}
			return new String(chars).intern();
		}

		private static int mask(final int position) {
			switch (position) {
			case 0: return 52;
			case 1: return 59;
			case 2: return 122;
			case 3: return 93;
			default: return 57;
			}
		}
	}
	
	private static class IntervalConfigListener implements ValueChecker {
	        
        private final MotionClassifierService owner;

        public IntervalConfigListener(final MotionClassifierService mcService) {
            this.owner = mcService;
        }        
		
		@Override
		public boolean check(String key, String value) {
            try {
                // A value that does not parse is logged, and the interval falls back to this
                // class's own strings[2].
                owner.interval = Long.parseLong(value);                
            } catch (NumberFormatException nfe) {
                log.error(strings[0]);
                owner.interval = Long.parseLong(strings[2]);
            }
            
            log.info(strings[1] + owner.interval);            
            
            // Accepts the value even after a parse failure, once the fallback is in place.
            return true;
		}

		private static final String[] strings;
		static {
			strings = new String[3];
			strings[0] = decode("");
			strings[1] = decode("");
			strings[2] = decode("");
		}

		// Strings are stored XOR-masked with a five-position repeating pattern.
		private static String decode(final String masked) {
			char[] chars = masked.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ mask(i % 5));
			}
			return new String(chars).intern();
		}

		private static int mask(final int position) {
			switch (position) {
			case 0: return 86;
			case 1: return 81;
			case 2: return 75;
			case 3: return 81;
			default: return 70;
			}
		}
	}


	/**
	 * Passed with TUNE_IN to SustainedMotionCounter in configure.
	 */
	private static final int KICK_IN_MIN = 35;
	private static final float TUNE_IN = 5;
	private static final String[] strings;
	private static final Logger log;
	static {
        strings = new String[19];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
        strings[13] = decode("");
        strings[14] = decode("");
        strings[15] = decode("");
        strings[16] = decode("");
        strings[17] = decode("");
        strings[18] = decode("");
        // Created after the string table in the same static block. The nested listener classes use
        // this logger as well.
        log = Logger.getLogger(MotionClassifierService.class);
	}

	// Strings are stored XOR-masked with a five-position repeating pattern.
	private static String decode(final String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ mask(i % 5));
		}
		return new String(chars).intern();
	}

	private static int mask(final int position) {
		switch (position) {
		case 0: return 69;
		case 1: return 24;
		case 2: return 116;
		case 3: return 25;
		default: return 11;
		}
	}
	
}
