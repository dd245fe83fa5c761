package org.cyvadex.ios.nav.startup.mobile.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.nav.startup.NavCoreStartup;
import org.cyvadex.ios.nav.startup.NavFeatureStartup;
import org.cyvadex.ios.nav.startup.NavGuardStartup;
import org.cyvadex.ios.nav.startup.ProviderEventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The startup job: booting from arguments and config files stays behind the licence service, and the library
 * (behind it) starts its components in order and, on the first refusal, stops the ones it started.
 */
public class LocatorLibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void reset() {
		NavCoreStartup.stopAll();
		NavFeatureStartup.stopAll();
		RegistryHub.clear();
		ConfigManager.store.reset();
	}

	@Test
	public void bootRefusesWithoutAKey() throws Exception {
		ConfigManager.store.reset();
		File cfg = tmp.newFile("locator.cfg");
		LocatorLibrary lib = new LocatorLibrary();
		assertFalse(lib.initialize(new String[] { cfg.getAbsolutePath() }));
		assertFalse(lib.initialized);
		// nothing was started
		assertNull(NavCoreStartup.instance.getListeners());
		assertTrue(lib.shutdown());
	}

	@Test
	public void coreComponentsStartInOrderAndStopAtTheFirstRefusal() {
		ConfigManager.store.reset();
		// the feature startup reads its run level from a hidden (empty) number and always throws: none here
		NavFeatureStartup.instance.initListeners();
		final List<String> atStop = new ArrayList<String>();
		LocatorLibrary lib = new LocatorLibrary() {
			@Override
			public void stopCore() {
				for (Component task : tasks)
					atStop.add(task.getClass().getSimpleName() + " " + task.isEnabled());
				super.stopCore();
			}
		};
		List<Component> core = NavCoreStartup.getModules();
		assertTrue(core.get(0) instanceof NavGuardStartup);
		// no site model is found, so the navigation model refuses (the third component)
		assertFalse(lib.startCore());
		assertEquals("[NavGuardStartup true, ProviderEventBus true, NavigationModel false]", atStop.toString());
		for (Component c : core)
			assertFalse(c.getClass().getSimpleName(), c.isEnabled());
		assertNull(RegistryHub.find(ProviderEventBus.class));
		assertTrue(lib.tasks.isEmpty());
		assertNull(NavCoreStartup.instance.getListeners());
	}
}
