package org.cyvadex.ios.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.cyvadex.ios.common.api.ApplicationInfo;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.ApplicationInterface;
import org.cyvadex.ios.common.startup.Component;
import org.junit.Test;

/** The event bus, the registries and the pools handing their objects to those who wait for them. */
public class RegistryTest {

	static class Watcher implements RegistrationListener {
		final BlockingQueue<Component> registered = new LinkedBlockingQueue<Component>();
		final BlockingQueue<Component> unregistered = new LinkedBlockingQueue<Component>();

		public void register(Component component) {
			registered.add(component);
		}

		public void unregister(Component component) {
			unregistered.add(component);
		}
	}

	@Test
	public void aServiceIsFoundInEachRegistryAndTheEventBusTellsItsWatchers() throws InterruptedException {
		ConfigManager.store.reset();
		RegistryHub.setEnabled(true);
		Watcher watcher = new Watcher();
		((EventBus) EventBus.getInstance()).addTo(watcher, ApplicationInterface.class);

		ApplicationInfo app = new ApplicationInfo("locator", "2.1");
		assertTrue(app.isOk());
		assertSame(app, watcher.registered.poll(5, TimeUnit.SECONDS));
		assertSame(app, RegistryHub.find(ApplicationInfo.class));
		assertSame(app, RegistryHub.find(app.getComponentId()));
		assertSame(app, RegistryHub.findByKind("locator", 4));

		app.shutdown();
		assertSame(app, watcher.unregistered.poll(5, TimeUnit.SECONDS));
		assertNull(RegistryHub.find(ApplicationInfo.class));
		assertNull(RegistryHub.find(app.getComponentId()));
		assertNull(RegistryHub.findByKind("locator", 4));
		((EventBus) EventBus.getInstance()).removeFromAll(watcher);
	}

	@Test
	public void anExhaustedPoolHandsTheReleasedNodeToTheWaitingThread() throws InterruptedException {
		final ObjectPool pool = new ObjectPool(1);
		IndexedNode first = pool.acquire(3, "wlan");
		final AtomicReference<IndexedNode> handed = new AtomicReference<IndexedNode>();
		Thread waiter = new Thread(() -> handed.set(pool.acquire(4, "gps")));
		waiter.start();
		while (pool.waitQueue.isEmpty()) {
			Thread.sleep(1);
		}
		assertNull(handed.get());
		pool.release(first);
		waiter.join(5000);
		assertSame(first, handed.get());
		assertEquals("gps", first.getValue());
		assertEquals(4, first.getIndex());
	}

	@Test
	public void twoReleasesInARowServeTwoWaiters() throws InterruptedException {
		final ObjectPool pool = new ObjectPool(2);
		IndexedNode a = pool.acquire(1, "wlan"), b = pool.acquire(1, "gps");
		final AtomicInteger served = new AtomicInteger();
		Thread[] waiters = new Thread[2];
		for (int i = 0; i < waiters.length; i++) {
			waiters[i] = new Thread(() -> {
				if (pool.acquire(2, "ins") != null) {
					served.incrementAndGet();
				}
			});
			waiters[i].start();
		}
		while (pool.waitQueue.size() < 2) {
			Thread.sleep(1);
		}
		// both nodes come back before either waiter gets the pool again
		synchronized (pool) {
			pool.release(a);
			pool.release(b);
		}
		for (Thread w : waiters) {
			w.join(1000);
			w.interrupt();
		}
		assertEquals(2, served.get());
	}

	@Test
	public void aWaiterWhoseNodeWasTakenFirstGetsTheNextOne() throws InterruptedException {
		final ObjectPool pool = new ObjectPool(1);
		IndexedNode first = pool.acquire(3, "wlan");
		final AtomicReference<IndexedNode> handed = new AtomicReference<IndexedNode>();
		Thread waiter = new Thread(() -> handed.set(pool.acquire(4, "gps")));
		waiter.start();
		while (pool.waitQueue.isEmpty()) {
			Thread.sleep(1);
		}
		// the holder takes the node back before the signalled waiter gets the pool
		synchronized (pool) {
			pool.release(first);
			assertSame(first, pool.acquire(5, "ins"));
		}
		// give the waiter the pool first: it finds no node and must wait again
		for (int i = 0; i < 500 && pool.waitQueue.isEmpty(); i++) {
			Thread.sleep(1);
		}
		pool.release(first);
		waiter.join(1000);
		waiter.interrupt();
		assertSame(first, handed.get());
	}

	@Test
	public void anUnknownSlotNameHasNoId() {
		SlotRegistry slots = new SlotRegistry();
		assertEquals(0, slots.register(new Participant(null, null), "wlan"));
		assertEquals(0, slots.idOf("wlan"));
		assertEquals(-1, slots.idOf("gps"));
	}

	@Test
	public void idsOfARestartedProcessFollowTheOldOnes() throws Exception {
		URL classes = TimeSequence.class.getProtectionDomain().getCodeSource().getLocation();
		long last = 0;
		try (URLClassLoader run = new URLClassLoader(new URL[] {classes}, null)) {
			for (int i = 0; i < 100; i++) {
				last = (Long) run.loadClass(TimeSequence.class.getName()).getMethod("nextId").invoke(null);
			}
		}
		Thread.sleep(150);
		try (URLClassLoader restarted = new URLClassLoader(new URL[] {classes}, null)) {
			long first = (Long) restarted.loadClass(TimeSequence.class.getName()).getMethod("nextId").invoke(null);
			assertTrue(first > last);
		}
	}

	@Test
	public void handlesArePooledByValueAndKeepTheirData() {
		TypedRecord handle = HandlePool.getHandle(42L);
		assertSame(handle, HandlePool.getHandle(42L));
		assertTrue(HandlePool.nextHandle() != handle);
		handle.storeLong(7L);
		handle.storeString("floor 2");
		assertEquals(7L, handle.loadLong());
		assertEquals("floor 2", handle.loadString());
	}
}
