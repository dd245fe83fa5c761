/*
 * Registry of the core navigation components, held in one static instance. getModules builds the
 * list lazily through initModules, which first calls initListeners and then adds the components in
 * a fixed order. A ReloadingLocator is added only when configuration selects it, and startAll then
 * runs initHooks on everything registered. stopAll clears the listeners.
 */
package org.cyvadex.ios.nav.startup;

import java.util.List;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.common.startup.ListenerRegistry;
import org.app.nav.EntryRegistry;
import org.app.nav.NavDataProvider;
import org.cyvadex.ios.nav.model.NavigationModel;
import org.cyvadex.ios.nav.ref.FingerprintStore;
import org.cyvadex.ios.nav.ref.locator.reloading.ReloadingLocator;
import org.cyvadex.ios.nav.util.LicenseValidator;

/**
 * Keeps track of the modules of the app. 
 */
public final class NavCoreStartup extends ListenerRegistry {

    /**
     * Stores the instance.
     */
    public static NavCoreStartup instance = new NavCoreStartup();
    
    /**
     * Later calls reuse the list built once; initModules runs again only while getListeners
     * returns null.
     */
    public static List<Component> getModules() {
    	if (instance.getListeners() == null) {
    		initModules();
    	}
    	
    	return instance.getListeners();
    }
    
    /**
     * Registers and starts up the core components.
     */
    public static void initModules() {
    	final int count = NavFeatureStartup.initCount;
    	// initListeners runs before any addListener call, and NavGuardStartup is added first,
    	// ahead of the event bus, the model and the rest.
    	instance.initListeners();

    	instance.addListener(new NavGuardStartup());
    	instance.addListener(new ProviderEventBus());
    	instance.addListener(new NavigationModel());
    	instance.addListener(new LicenseValidator());
    	instance.addListener(FingerprintStore.getConfigured());
    	
    	// optional reloading locator, enabled by configuration
    	if (strings[2].equals(ConfigManager.store.getWithDefault(strings[0], strings[1]))) {
    		// Added only when the value under strings[0], defaulting to strings[1], equals
    		// strings[2] exactly (case-sensitive); the locator then sits between the fingerprint
    		// store and the data provider.
    		instance.addListener(new ReloadingLocator());
    	}
    	
    	instance.addListener(NavDataProvider.getInstance());
    	instance.addListener(new EntryRegistry());
    	
    	// Hooks start only after every component, including the optional locator, is registered.
    	startAll();
    	
    	// NavFeatureStartup.initCount becomes the value read at entry plus one, and only when
    	// AbstractService.instanceCount is nonzero.
    	if (AbstractService.instanceCount != 0) {
    		NavFeatureStartup.initCount = count + 1;
    	}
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
		final String[] encoded = new String[] {"", "", "" };
		final char[] key = new char[] {43, 39, 40, 126, 62 };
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
