package org.cyvadex.ios.common.util.io;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.data.TimedRecord;

public final class RecordStore {
	/** All string literals used by this class. */
	public static final String[] strings;
	/** The logger used by this class for reports. */
	public static final Logger log;
	
	/** Static initializer for obfuscated strings. */
	static {
		String test;
		String[] decr = new String[11];
		int stage = -1;
		int index = 0;
		while (true) {
			test = "".intern();
			char[] keys = test.toCharArray();
			for (int i = 0, j = keys.length; j > i; i++) {
				switch (i % 5) {
					case 0:
						keys[i] ^= 124;
						
						break;
					
					case 1:
						keys[i] ^= 106;
						
						break;
					
					case 2:
						keys[i] ^= 45;
						
						break;
					
					case 3:
						keys[i] ^= 91;
						
						break;
					
					case 4:
						keys[i] ^= 63;
						
						break;
				}
			}
			test = new String(keys).intern();
			switch (stage) {
				case -1:
					decr[index] = test;
					test = "";
					stage = 0;
					index = 1;
					
					break;
				case 0:
					decr[index] = test;
					test = "";
					stage = 1;
					index = 2;
					
					break;
				case 1:
					decr[index] = test;
					test = "";
					stage = 2;
					index = 3;
					
					break;
				case 2:
					decr[index] = test;
					test = "";
					stage = 3;
					index = 4;
					
					break;
				case 3:
					decr[index] = test;
					test = "";
					stage = 4;
					index = 5;
					
					break;
				case 4:
					decr[index] = test;
					test = "";
					stage = 5;
					index = 6;
					
					break;
				case 5:
					decr[index] = test;
					test = "";
					stage = 6;
					index = 7;
					
					break;
				case 6:
					decr[index] = test;
					test = "";
					stage = 7;
					index = 8;
					
					break;
				case 7:
					decr[index] = test;
					test = "";
					stage = 8;
					index = 9;
					
					break;
				case 8:
					decr[index] = test;
					test = "";
					stage = 9;
					index = 10;
					
					break;
				case 9:
					decr[index] = test;
					stage = 10;
					
					break;
			}
			if (10 == stage) {
				break;
			}
		}
		
		strings = decr;
		log = Logger.getLogger(RecordStore.class);
	}
	
	/**
	 * Builds a TimedRecord based on the current system time.
	 * 
	 * @return A TimedRecord based on the current system time
	 */
	public static TimedRecord buildRecord() {
		String name = ConfigManager.store.getProperty(strings[9]);
		
		if (null == name) {
			log.error(strings[8]);
			
			name = strings[10];
		}
		
		return new TimedRecord(name, System.currentTimeMillis());
	}
	
	/**
	 * Saves the passed TimedRecord permanently.
	 * 
	 * @param record
	 *               The TimedRecord to save
	 * 
	 * @return True if no erroneous conditions occurred
	 */
	public static boolean saveRecord(TimedRecord record) {
		String dir = getRecordDir();
		
		if (null == dir) {
			/* Appropriate errors already logged. */
			return false;
		}
		
		String file = dir + String.format(strings[0], record.getName(), record.getTime());
		
		return saveRecordTo(record, file);
	}
	
	public static boolean saveRecordTo(TimedRecord record, String file) {
		if (null == record) {
			log.error(strings[3]);
			
			return false;
		}
		
		Map<String, String> properties = new HashMap<String, String>(2);
		
		properties.put(strings[2], record.getName());
		
		properties.put(strings[1], Long.toString(record.getTime()));
		
		return PropertyFileUtil.saveProperties(file, properties);
	}
	
	/**
	 * Saves a newly generated TimedRecord based on the current system time
	 * permanently.
	 * 
	 * @return True if no erroneous conditions occurred
	 */
	public static boolean saveNewRecord() {
		return RecordStore.saveRecord(RecordStore.buildRecord());
	}
	
	public static String getRecordDir() {
		String dirName = ConfigManager.store.getProperty(strings[7]);
		
		if (null == dirName) {
			log.error(strings[5]);
			
			return null;
		}
		
		dirName += strings[4] + File.separator;
		
		if (!FileUtil.ensureDirectory(dirName)) {
			log.error(strings[6]);
			
			return null;
		}
		
		return dirName;
	}
}
