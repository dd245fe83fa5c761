/*
 * Builds the list of Tags for eight on/off configuration switches. loadEntries reads each switch
 * from ConfigManager.store; only the first defaults to on, the other seven to off. For each switch
 * that is on, createEntry adds one Tag, taken from the integer value stored under its key or else
 * built from a default string. Tags appear in the order of the if statements, not in the order of
 * the strings indexes.
 */
package org.cyvadex.ios.common;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.KeyType;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * 
 * List of configuration entries.
 * 
 */
public final class ConfigDefaults {
	/** Default of an on/off setting that is off unless configured. */
	public static final String FLAG_VALUE = Keys.FALSE_TEXT;
	
	/**
	 * Switch keys, entry keys and default values, picked by index; the pairings exist only through
	 * the indexes used in loadEntries.
	 */
	public static final String[] strings={"","","","","",
		"","","","",
		"","","","","",
		"","","",
		"","",
		"","","","",""};


/**
 * Loads all configuration entries from configuration store.
 * 
 *  @return created tags
 */
public static List<Tag> loadEntries() {
	// Tag.state is read once here, while createEntry reads it again on each call.
	final int state = Tag.state;
	final List<Tag> tags = new ArrayList<Tag>();

	// all of these will be loaded from config, if set, otherwise defaults will be used
	// CHECKSTYLE:OFF
	final boolean logErrorLogImmediately = Boolean.valueOf(ConfigManager.store.get(strings[12], Keys.TRUE_TEXT, KeyType.BOOLEAN));
	final boolean logLargeDataEvents = Boolean.valueOf(ConfigManager.store.get(strings[6], Keys.FALSE_TEXT, KeyType.BOOLEAN));
	final boolean logLargeDataResultEvents = Boolean.valueOf(ConfigManager.store.get(strings[18], Keys.FALSE_TEXT, KeyType.BOOLEAN));
	final boolean logConversationEvents = Boolean.valueOf(ConfigManager.store.get(strings[3], Keys.FALSE_TEXT, KeyType.BOOLEAN));
	final boolean logEdgeEvents = Boolean.valueOf(ConfigManager.store.get(strings[2], Keys.FALSE_TEXT, KeyType.BOOLEAN));
	final boolean logEpistemeEvents = Boolean.valueOf(ConfigManager.store.get(strings[8], Keys.FALSE_TEXT, KeyType.BOOLEAN));
	final boolean logPathEvents = Boolean.valueOf(ConfigManager.store.get(strings[1], Keys.FALSE_TEXT, KeyType.BOOLEAN));
	final boolean logVicinityEvents = Boolean.valueOf(ConfigManager.store.get(strings[9], Keys.FALSE_TEXT, KeyType.BOOLEAN));
	// CHECKSTYLE:ON
	
	if (logErrorLogImmediately)   tags.add(createEntry(strings[10], strings[15]));
	// Example: with only the first switch left at its default and this one turned on, the list
	// holds two Tags, first the one for strings[10], then this one.
	if (logLargeDataEvents)       tags.add(createEntry(strings[4], strings[19]));
	if (logLargeDataResultEvents) tags.add(createEntry(strings[7], strings[22]));
	if (logConversationEvents)    tags.add(createEntry(strings[16], strings[21]));
	if (logEdgeEvents)            tags.add(createEntry(strings[5], strings[13]));
	if (logEpistemeEvents)        tags.add(createEntry(strings[23], strings[14]));
	if (logPathEvents)            tags.add(createEntry(strings[20], strings[17]));
	if (logVicinityEvents)        tags.add(createEntry(strings[11], strings[0]));

	// The counter changes only when Tag.state was nonzero at entry; the returned list is the same
	// either way.
	if (state != 0) AbstractService.instanceCount++;
	return tags;
}

public static Tag createEntry(final String key, final String def) {
	// A stored value must parse as an int, or Integer.parseInt throws NumberFormatException, which
	// ends loadEntries.
	final String v = ConfigManager.store.find(key);
	if (v == null) {
		final Tag tag = new Tag(def);
		// When the key is missing and Tag.state is nonzero, control reaches parseInt with null,
		// which throws NumberFormatException.
		if (Tag.state == 0) return tag;
	}
	return new Tag(Integer.parseInt(v));
}

}
