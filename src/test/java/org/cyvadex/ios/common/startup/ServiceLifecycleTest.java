package org.cyvadex.ios.common.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.junit.Before;
import org.junit.Test;

/** Life cycle of the services: initialize, start, stop, shutdown, reference counted, in their own thread. */
public class ServiceLifecycleTest {

	static final List<String> events = new ArrayList<String>();

	/** A small service with an option it takes from the configuration. */
	static class Sampler extends RefCountedStartable {
		final String name;
		boolean startOk = true;
		int rate;

		Sampler(String name) {
			this.name = name;
		}

		@Override
		public boolean doInitialize() {
			events.add(name + " init");
			return setConfig(name + ".rate", "5", (key, value) -> (rate = Integer.parseInt(value)) > 0);
		}

		@Override
		public boolean doStart() {
			events.add(name + " start");
			return startOk;
		}

		@Override
		public void doStop() {
			events.add(name + " stop");
		}

		@Override
		public void doShutdown() {
			events.add(name + " shutdown");
		}
	}

	static class Counter extends ThreadedStartable {
		volatile int rounds;

		@Override
		public void execute() {
			while (!stopped) {
				rounds++;
				Thread.yield();
			}
		}
	}

	@Before
	public void clean() {
		ConfigManager.store.reset();
		events.clear();
	}

	@Test
	public void referenceCountedLifeCycleOfAService() {
		Sampler s = new Sampler("wlan");
		assertFalse(s.start());
		assertTrue(s.isOk());
		assertTrue(s.isOk());
		assertEquals(5, s.rate);
		assertSame(s, RegistryHub.find(Sampler.class));

		assertTrue(s.start());
		assertTrue(s.start());
		s.stop();
		assertTrue(s.isStarted());
		ConfigManager.store.putProperty("wlan.rate", "7");
		assertEquals(7, s.rate);
		s.stop();
		assertFalse(s.isStarted());

		s.start();
		s.shutdown();
		assertTrue(s.isEnabled());
		s.stop();
		s.shutdown();
		assertTrue(s.isEnabled());
		s.shutdown();
		assertFalse(s.isEnabled());
		assertNull(RegistryHub.find(Sampler.class));
		assertEquals(Arrays.asList("wlan init", "wlan start", "wlan stop", "wlan start", "wlan stop", "wlan shutdown"), events);

		// once shut down, the service no longer follows its option
		ConfigManager.store.putProperty("wlan.rate", "9");
		assertEquals(7, s.rate);
	}

	@Test
	public void threadedServiceRunsUntilStopped() throws InterruptedException {
		Counter c = new Counter();
		assertTrue(c.isOk());
		assertTrue(c.start());
		while (c.rounds == 0) {
			Thread.sleep(1);
		}
		c.stop();
		ThreadedStartable.getThread(c).join(2000);
		assertFalse(ThreadedStartable.getThread(c).isAlive());
		assertFalse(c.isStarted());
		c.shutdown();
	}

	@Test
	public void componentListsRollBackWhenAMemberFails() {
		Sampler gps = new Sampler("gps"), ins = new Sampler("ins");
		ins.startOk = false;
		ManagedComponentList list = new ManagedComponentList(new ArrayList<Component>(Arrays.<Component>asList(gps, ins)));
		assertTrue(list.isOk());
		assertFalse(list.start());
		assertFalse(gps.isStarted());

		// an initialization that fails shuts down the members already initialized
		ComponentList bad = new ComponentList(new ArrayList<Component>(Arrays.<Component>asList(new Sampler("mfs"),
				new Sampler("compass") {
					@Override
					public boolean doInitialize() {
						return false;
					}
				})));
		assertFalse(bad.isOk());
		assertEquals(Arrays.asList("gps init", "ins init", "gps start", "ins start", "gps stop", "mfs init",
				"mfs shutdown"), events);
		list.shutdown();
	}

	@Test
	public void listsMadeEmptyTakeComponents() {
		ComponentList list = new ComponentList();
		assertTrue(list.add(new Sampler("gps")));
		ManagedComponentList managed = new ManagedComponentList();
		assertTrue(managed.add(new Sampler("ins")));
		assertTrue(list.isOk());
		assertTrue(managed.isOk());
		assertEquals(Arrays.asList("gps init", "ins init"), events);
		list.shutdown();
		managed.shutdown();
	}
}
