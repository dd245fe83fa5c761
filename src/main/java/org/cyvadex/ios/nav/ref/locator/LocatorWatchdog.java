/*
 * Supervises two locators of a NavigatorUnit from its own thread. run sleeps 100 ms between passes
 * while no stop is requested; each pass uses the shared state to call checkFirst for states 0, 1
 * and 5 or checkSecond for state 2, and both probe a lazily created locator and record its answer
 * in result and state. From the first locator, 1 pauses for 10 s and 2 moves state to 2; 0 or -1
 * set state to -1, which neither check handles. An unset keys[0] setting forces state 2.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.util.ThreadUtil;

/**
 * Locator controller
 * Its job is to periodically check the selected locator and switch to the second locator when the first one reports so
 * 
 * 
 */
public class LocatorWatchdog extends Thread {

	public static final String[] keys;
	public final NavigatorUnit navUnit;
	
	public boolean stopRequested;
	public short state;
	public short result;
	public LocatorStep activeUnit;
	


	static {
		// Fills three keys in order 0, 1, 2 by XOR-ing the chars of q with a repeating five-entry
		// mask and interning each result.
		int i = -1;
		int j = 0;
		String q = "";
		String[] values = new String[3];
		while(true) {
			char[] chars = q.toCharArray();
			for (int len = chars.length, d = 0; len > d; ++d) {
				char mask;
				switch (d % 5) {
				case 0:
					mask = 96;
					break;
				case 1:
					mask = 22;
					break;
				case 2:
					mask = 27;
					break;
				case 3:
					mask = 34;
					break;
				default:
					mask = 26;
					break;
				}
				chars[d] ^= mask;
			}

			q = new String(chars).intern();
			if(i!=0) {
				if(i!=1) {
					values[j] = q;
					i=0;
					q="";
					j=1;
				}else {
					values[j] = q;
					break;
				}
			} else {
				values[j] = q;
				i=1;
				q="";
				j=2;
			}
		}
		keys = values;
	}
	
	// LocatorWatchdog class constructor
	public LocatorWatchdog(final NavigatorUnit watchee) {
		this.navUnit = watchee;
	}

	private void checkFirst() {
		activeUnit = getFirstHandle();
		
		result = probe(activeUnit);
		// After the 10 s pause the method returns when the live PositionUpdater.guard is 0;
		// otherwise it falls through, but the result-2 test cannot match a result of 1.
		if (result == 1) {
			state = 1;
			ThreadUtil.sleep(10000);
			if (PositionUpdater.guard == 0) {
				return;
			}
		}

		if (result == 2) {
			state = 2;
		}
	}
	
	private void checkSecond() {
		activeUnit = getSecondHandle();
		
		result = probe(activeUnit);
		if (result == 1) {
			// A finished Thread cannot be started again, so a dead update thread is replaced by a
			// new NavigatorUpdateThread before start.
			if (!NavigatorUnit.getUpdateThread(navUnit).isAlive())
			{
				NavigatorUnit.setUpdateThread(navUnit, new NavigatorUpdateThread(navUnit));
				NavigatorUnit.getUpdateThread(navUnit).start();
			}
		}

	}

	/*	Only the first locator is instantiated here	*/
	public LocatorStep getFirstHandle() {
		// Created and initialized only on first use; later calls return the stored locator.
		if (NavigatorUnit.getPrimaryLocator(navUnit) == null) {
			NavigatorUnit.setPrimaryLocator(navUnit,new NavLocator(navUnit));
			NavigatorUnit.getPrimaryLocator(navUnit).initialize();
		}
		return NavigatorUnit.getPrimaryLocator(navUnit);
	}

	public short probe(LocatorStep negotiator) {
		negotiator.clearConfigs();
		if (stopRequested) {
			NavigatorUnit.onStopRequested(navUnit);
		}

		negotiator.update(0L);
		// probe also writes the result field. Both 0 and -1 set state to -1; for 0 the early
		// return happens only when the live PositionUpdater.guard is 0, and the second test then
		// leaves state as it is.
		if( (result = negotiator.tryStop()) == 0) {
			state = -1;
			if (PositionUpdater.guard == 0) {
				return result;
			}
		}
		if (result == -1) {
			state = -1;
		}
		return result;
	}

	/*	Only the second locator is instantiated here	*/
	public LocatorStep getSecondHandle() {
		if (NavigatorUnit.getSecondaryLocator(navUnit) == null) {
			NavigatorUnit.setSecondaryLocator(navUnit,new FusedLocator(navUnit));
			NavigatorUnit.getSecondaryLocator(navUnit).initialize();
		}
		return NavigatorUnit.getSecondaryLocator(navUnit);
	}

	@Override
	public void run() {
		// val is a snapshot of PositionUpdater.guard taken once; the return below is the only exit
		// from run, and it needs val to be 0.
		int val = PositionUpdater.guard;
		boolean useSecond = false;
		boolean delayFlag, def;
		state = 0;
		String value = ConfigManager.store.get(keys[0]);
		// With keys[0] unset or empty, useSecond makes every pass set state 2, so only the second
		// locator is checked.
		if (value != null && !"".equals(value)) {
			delayFlag = false;
		} else {
			useSecond = true;
			delayFlag = val != 0;
		}
		while (true) {
			if (delayFlag) {
				ThreadUtil.sleep(100);
				def = false;
			} else if (!stopRequested) {
				delayFlag = true;
				continue;
			} else {
				def = true;
			}
			
			while (true) {
				// A requested stop logs keys[1]; with val 0 run returns, otherwise the pass goes
				// on to the checks.
				if (def) {
					NavigatorUnit.getLogger().debug(keys[1]);
					if (val == 0) {
						return;
					}
					def = false;
					continue;
				}
				
				if (useSecond) {
					state = 2;
				}
				
				short current = state;
				if(current == 0 || current == 1 || current == 5){
					checkFirst();
					// With val 0 a pass runs at most one check; otherwise a checkFirst that sets
					// state 2 is followed by checkSecond in the same pass.
					if(val == 0) {
						delayFlag = false;
						break;
					}
				}
				
				if (state == 2) {
					checkSecond();
					if(val == 0) {
						delayFlag = false;
						break;
					}
				}
				
				NavigatorUnit.getLogger().info(new StringBuilder().append(keys[2]).append(state).toString());
				if (val != 0) {
					delayFlag = false;
					break;
				}
				def = true;
			}
		}
		
	}
	
}
