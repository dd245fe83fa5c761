/*
 * Switches four configuration properties between override values and remembered values as an
 * integer level moves by one step. The constructor pairs each property key with its current stored
 * value, or a default, and keeps the override value in the entry's description. update compares
 * the new level with lastValue. A rise of one restores the remembered values at once, and a drop
 * of one applies the overrides only after intervalMillis has passed since lastChangeTime. Any
 * other change just restarts the timer. Every read and write goes through the static
 * ConfigManager.store.
 */
package org.cyvadex.ios.nav.tool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;

/**
 * Applies the override values of a fixed set of settings when the tracked value
 * drops by one and the interval has passed, and restores the remembered values
 * when it rises by one.
 * 
 */
public class ThrottledConfigSaver {
    public ThrottledConfigSaver(NavigationService owner, long intervalMillis) {
        this.owner = owner;
        this.intervalMillis = intervalMillis;
        this.entries = new ArrayList<ToolSettings>();

        // The first entry uses the same text as both its default value and its override value.
        ToolSettings firstSetting = new ToolSettings(this.owner);
        firstSetting.setKey(messages[3]);
        firstSetting.setValue(ConfigManager.store.getOrDefault(firstSetting.getKey(), Keys.FALSE_TEXT));
        firstSetting.setDescription(Keys.FALSE_TEXT);
        this.entries.add(firstSetting);

        ToolSettings secondSetting = new ToolSettings(this.owner);
        secondSetting.setKey(messages[6]);
        secondSetting.setValue(ConfigManager.store.getOrDefault(secondSetting.getKey(), ""));
        secondSetting.setDescription(messages[9]);
        this.entries.add(secondSetting);

        ToolSettings thirdSetting = new ToolSettings(this.owner);
        thirdSetting.setKey(messages[8]);
        thirdSetting.setValue(ConfigManager.store.getOrDefault(thirdSetting.getKey(), messages[11]));
        thirdSetting.setDescription(messages[10]);
        this.entries.add(thirdSetting);

        ToolSettings fourthSetting = new ToolSettings(this.owner);
        fourthSetting.setKey(messages[5]);
        fourthSetting.setValue(ConfigManager.store.getOrDefault(fourthSetting.getKey(), messages[4]));
        fourthSetting.setDescription(messages[7]);
        this.entries.add(fourthSetting);
    }

    /**
     * remember the stored values that are not the override values already, and write the override values
     */
    private void saveEntries() {
        // Skipping a stored value that already equals the override keeps a second save in a row
        // from replacing the remembered value with the override itself.
        Iterator<ToolSettings> iter = this.entries.iterator();
        while (iter.hasNext()) {
            ToolSettings entry = iter.next();
            String stored = ConfigManager.store.getProperty(entry.getKey());
            if (!entry.getDescription().equals(stored)) {
                entry.setValue(stored);
            }
            ConfigManager.store.putProperty(entry.getKey(), entry.getDescription());
        }
        Logger thread = NavigationService.getLogger(this.owner);
        thread.info(messages[1]);
    }

    /**
     * write the remembered values back
     */
    private void loadEntries() {
        Iterator<ToolSettings> iter = this.entries.iterator();
        while (iter.hasNext()) {
            ToolSettings entry = iter.next();
            // Restores each remembered value, which is either the one from construction or the
            // last one seen by saveEntries before it wrote the override.
            ConfigManager.store.putProperty(entry.getKey(), entry.getValue());
        }
        Logger thread = NavigationService.getLogger(this.owner);
        thread.info(messages[2]);
    }


    /**
     * The switch operand is lastValue minus currentValue, so -1 means the level rose by one and 1
     * means it fell by one. lastValue starts at 0 until a change is accepted. The method returns
     * the level now in effect, which stays the old one while a drop waits for the interval.
     */
    public synchronized int update(int currentValue, long timeOfUpdateMillis) {
		switch (this.lastValue - currentValue) {
		case -1: {
            // increase
            this.loadEntries();
            this.lastValue = currentValue;
            this.lastChangeTime = timeOfUpdateMillis;
            return lastValue;
        }
        case 1: {
            break;
        }
        // Equal levels and jumps of two or more are never adopted. They only move lastChangeTime,
        // which restarts the wait for a pending drop.
        case 0:
        default:
            this.lastChangeTime = timeOfUpdateMillis;
            return lastValue;
		}
		Logger thread = NavigationService.getLogger(this.owner);
		thread.info(messages[0] + (timeOfUpdateMillis-this.lastChangeTime) + " " + this.intervalMillis);
		// A waiting drop does not move lastChangeTime, so the elapsed time keeps growing across
		// calls. With lastValue 2, interval 5000 and lastChangeTime 8000, update(1, 10000) returns
		// 2. Then update(1, 14000) sees 6000 ms, saves the overrides and returns 1. A following
		// update(2, 15000) restores at once.
		if (timeOfUpdateMillis - this.lastChangeTime > this.intervalMillis) {
			this.saveEntries();
			this.lastValue = currentValue;
			this.lastChangeTime = timeOfUpdateMillis;
		} 
		return lastValue;
	}
	
	public final NavigationService owner;
    public final long intervalMillis;
    public final List<ToolSettings> entries;
    public int lastValue;
    public long lastChangeTime;
    /**
     * Indices 3, 5, 6 and 8 serve as property keys, 4 and 11 as defaults, 7, 9 and 10 as override
     * values, and 0 to 2 as log text.
     */
    public static final String[] messages;

    static {
        // Fills the twelve messages in index order, one per pass. Each pass XORs the characters of
        // the current text with a key chosen by position modulo 5, interns the result and stores
        // it at offset. state and offset then move on by one, until state 10 stores index 11 and
        // the loop ends.
        String[] sval = new String[12];
        String cval = "";
        int state = -1;
        int offset = 0;
        while (true) {
            char[] data = cval.toCharArray();

            for (int i = 0; i < data.length; i++) {
                switch (i % 5) {

                    case 0:
                        data[i] = (char) (data[i] ^ (char) (0x1b));
                        break;
                    case 1:
                        data[i] = (char) (data[i] ^ (char) (0x3f));
                        break;
                    case 2:
                        data[i] = (char) (data[i] ^ (char) (0x06));
                        break;
                    case 3:
                        data[i] = (char) (data[i] ^ (char) (0x07));
                        break;
                    default:
                        data[i] = (char) (data[i] ^ (char) (0x4e));
                        break;
                }
            }
            String p = new String(data).intern();
            switch  (state) {
                case 10: {
                    sval[offset] = p;
                    break;
                }
                case 9: {
                    sval[offset] = p;
                    cval = "";
                    state = 10;
                    offset = 11;
                    continue;
                }
                case 8: {
                    sval[offset] = p;
                    cval = "";
                    state = 9;
                    offset = 10;
                    continue;
                }
                case 7: {
                    sval[offset] = p;
                    cval = "";
                    state = 8;
                    offset = 9;
                    continue;
                }
                case 6: {
                    sval[offset] = p;
                    cval = "";
                    state = 7;
                    offset = 8;
                    continue;
                }
                case 5: {
                    sval[offset] = p;

                    cval = "";
                    state = 6;
                    offset = 7;
                    continue;
                }
                case 4: {
                    sval[offset] = p;
                    cval = "";
                    state = 5;
                    offset = 6;
                    continue;
                }
                case 3: {
                    sval[offset] = p;

                    cval = "";
                    state = 4;
                    offset = 5;
                    continue;
                }
                case 2: {
                    sval[offset] = p;
                    cval = "";
                    state = 3;
                    offset = 4;
                    continue;
                }
                case 1: {
                    sval[offset] = p;
                    cval = "";
                    state = 2;
                    offset = 3;
                    continue;
                }
                case 0: {
                    sval[offset] = p;
                    cval = "";
                    state = 1;
                    offset = 2;
                    continue;
                }
                default: {
                    sval[offset] = p;
                    cval = "";
                    state = 0;
                    offset = 1;
                    continue;
                }
            }
            break;
        }
        messages = sval;
    }
}
