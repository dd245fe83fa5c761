/*
 * Registry of the feature components, held in one static instance alongside a shared initCount.
 * getModules builds the list lazily through initModules. initModules adds a fixed base set, then
 * components switched on by boolean config entries, then the run-level components from
 * addRuntimeModules, then a FrameLocator over the frame-source devices and an optional
 * PositionReporter, and finally starts them all through startAll. The API flag computed in
 * initModules also decides whether run level 3 adds its API classifiers.
 */
package org.cyvadex.ios.nav.startup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.TimedWindowIntegrator;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.Device;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.common.dev.DeviceType;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.common.startup.ListenerRegistry;
import org.cyvadex.ios.gui.app.model.NavigationModel;
import org.app.nav.LoggingNavSink;
import org.app.nav.NavigationEngineImpl;
import org.app.nav.PositionReporter;
import org.app.nav.PositionLogger;
import org.cyvadex.ios.nav.api.ActivityDetector;
import org.cyvadex.ios.nav.api.ApiBridge;
import org.cyvadex.ios.nav.api.ApiExtension;
import org.cyvadex.ios.nav.api.ApiService;
import org.cyvadex.ios.nav.api.ClassificationApi;
import org.cyvadex.ios.nav.dev.FrameHandler;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.motion.classification.FeatureClassifier;
import org.cyvadex.ios.nav.motion.classification.MotionClassifierService;
import org.cyvadex.ios.nav.ref.locator.FrameLocator;
import org.cyvadex.ios.nav.ref.locator.LocationStatusTracker;
import org.cyvadex.ios.nav.tool.AccelerationCollector;
import org.cyvadex.ios.nav.tool.CommandProcessorBinder;
import org.cyvadex.ios.nav.tool.NavSamplingService;
import org.cyvadex.ios.nav.tool.NavigationService;
import org.cyvadex.ios.nav.tool.PositionTable;
import org.cyvadex.ios.nav.tool.SensorRecorder;

/**
 * Keeps track of the modules of the app. 
 */
public final class NavFeatureStartup extends ListenerRegistry {

    /**
     * Read at the start of addRuntimeModules and initModules and set by NavCoreStartup; whether it
     * is zero decides the early returns and the extra step before the device loop.
     */
    public static int initCount;

    /**
     * Stores the instance.
     */
    public static NavFeatureStartup instance = new NavFeatureStartup();
    
    public static List<Component> getModules() {
    	if (instance.getListeners() == null) {
    		initModules();
    	}
    	
    	return instance.getListeners();
    }
    
    /**
     * Adds the components of the configured run level.
     * @param isMotionClassificationEnabled whether the API modules of run level 3 are added
     */
    public static void addRuntimeModules(boolean isMotionClassificationEnabled) {
    	final int count = initCount;
    	// The run level is parsed from the entry under strings[5] with an empty default; if the
    	// lookup yields that empty default, parseInt throws NumberFormatException, and a level
    	// outside 1 to 3 adds nothing.
    	final int runLevel = Integer.parseInt(ConfigManager.store.getOrDefault(strings[5], ""));
    	// The sample limit handed to each TimedWindowIntegrator is parsed from strings[6] on every
    	// call.
    	final int motionSampleLimit = Integer.parseInt(strings[6]);
    	
    	if (runLevel == 1) {
        	instance.addListener(new NavigationService());
    		// With a zero initCount the method returns here; otherwise it falls through, but the
    		// later level checks cannot match because runLevel is 1.
    		if (count == 0) return;
    	}
    	
    	if (runLevel == 2) {
    		instance.addListener(new TimedWindowIntegrator(motionSampleLimit));
    		instance.addListener(new CommandProcessorBinder());
    		instance.addListener(new AccelerationCollector());
        	instance.addListener(new NavSamplingService());
        	
    		// Same early return as level 1; with a nonzero count the level-3 check still fails, so
    		// nothing more is added.
    		if (count == 0) return;
    	}
    	
    	if (runLevel == 3) {
    		instance.addListener(new TimedWindowIntegrator(motionSampleLimit));
    		instance.addListener(new CommandProcessorBinder());
    		instance.addListener(new SensorRecorder());
        	instance.addListener(new FeatureClassifier());
    		instance.addListener(new MotionClassifierService());
    		instance.addListener(new PositionLogger());
        	
        	// initModules passes its API flag here, so ActivityDetector and ClassificationApi are
        	// added only alongside ApiService and ApiBridge.
        	if (isMotionClassificationEnabled) {
        		instance.addListener(new ActivityDetector());
        		instance.addListener(new ClassificationApi());
        	}
    	}
    }

    /**
     * Registers and starts up all components.
     */
    public static void initModules() {
    	final int count = initCount;

    	// initListeners runs before any component is added, and the five base components are
    	// always registered in this order.
    	instance.initListeners();
    	
    	instance.addListener(new PositionTable());
    	instance.addListener(new NavigationEngineImpl());
    	instance.addListener(new LoggingNavSink());
    	instance.addListener(new WifiPositioner());
    	instance.addListener(new NavigationModel());
    	
        // Boolean.valueOf yields true only for the text true, ignoring case, so any other
        // configured value leaves the tracker out.
        if (Boolean.valueOf(ConfigManager.store.getOrDefault(strings[3], Keys.OPTIONAL_DEFAULT))) {
        	instance.addListener(new LocationStatusTracker());
        }
     
    	final boolean apiEnabled = Boolean.valueOf(ConfigManager.store.getOrDefault(strings[2], Keys.API_DEFAULT));
		if (apiEnabled) {
    		instance.addListener(new ApiService());
    		instance.addListener(new ApiBridge());
    		// ApiExtension needs the API flag as well as its own entry under strings[1], which is
    		// read with getWithDefault rather than getOrDefault.
    		if (Boolean.valueOf(ConfigManager.store.getWithDefault(strings[1], Keys.OPTIONAL_DEFAULT))) {
    			instance.addListener(new ApiExtension());
    		}
    	}
		// mode-specific modules
    	addRuntimeModules(apiEnabled);
    	
    	// locator fed by the registered frame devices
    	if (Boolean.valueOf(ConfigManager.store.getOrDefault(strings[4], Keys.DEVICE_LOCATOR_DEFAULT))) {

    		// Only FRAME_SOURCE adapters are used, and each one is cast to FrameHandler as it is
    		// added.
    		final List<Device> adapters = DeviceRegistry.getAdapters(DeviceType.FRAME_SOURCE);
    		// A null adapter list skips the FrameLocator entirely.
    		if (adapters != null) {
				final List<FrameHandler> devices = new ArrayList<FrameHandler>();
				final Iterator<Device> devIt = adapters.iterator();
				// With a nonzero initCount, the first adapter is taken here and
				// AbstractService.instanceCount is incremented; the loop then adds the rest, so
				// the list holds the adapters in iterator order either way.
				if (count != 0) {
					AbstractService.instanceCount++;
					devices.add((FrameHandler) devIt.next());
				}

				while (devIt.hasNext()) {
					devices.add((FrameHandler) devIt.next());					
				}
				
				instance.addListener(new FrameLocator(devices));    			
			}
    	}

    	// PositionReporter is registered last, after the run-level modules and the frame locator.
    	if (Boolean.valueOf(ConfigManager.store.getOrDefault(strings[0], Keys.OPTIONAL_DEFAULT))) {
			instance.addListener(new PositionReporter());
    	}
    	
    	// initHooks runs only once every component, optional ones included, has been added.
    	startAll();
    }
    
    /**  
     * Initialize underlying hooks.
     */
    public static void startAll() {
    	instance.initHooks();
    }
    
    /**  
     * Shutdown and drop underlying hooks.
     */
    public static void stopAll() {
    	instance.clearListeners();
    }
    
	public static final String[] strings;

	// decodes the string constants
	static {
		final String[] encoded = new String[] {"", "", "", "", "", "", "" };
		final char[] key = new char[] {54, 83, 68, 88, 52 };
		strings = new String[encoded.length];
		for (int idx = 0; idx < encoded.length; idx++) {
			char[] buffer = encoded[idx].toCharArray();
			for (int i = 0, len = buffer.length; len > i; i++) {
				buffer[i] = (char) (buffer[i] ^ key[i % 5]);
			}
			strings[idx] = new String(buffer).intern();
		}
	}
}
