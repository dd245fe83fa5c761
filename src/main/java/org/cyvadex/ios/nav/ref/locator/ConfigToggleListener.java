/*
 * Reacts to a configuration value by parsing it as a boolean into the locator's publish flag, then
 * attaching the shared file-writer listener to the locator's provider when publishing is on and
 * detaching it when it is off. Listeners are left alone while the locator has no provider, and the
 * check always accepts the value.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ConfigToggleListener implements ValueChecker {
    public static final String[] strings;
    public final ReferenceLocator locator;

    static {
        // encoded message texts
        strings = new String[] { decode(""), decode("") };
    }

    private static String decode( String s ) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int k = i % 5;
            cs[i] = (char) (cs[i] ^ (k == 0 ? 27 : k == 1 ? 84 : k == 2 ? 77 : k == 3 ? 97 : 28));
        }
        return new String(cs).intern();
    }

    public ConfigToggleListener( ReferenceLocator l ) {
        locator = l;
    }
    @Override
    public boolean check(String key, String value) {
        // Any text other than "true" in any letter case, null included, parses as false and turns
        // publishing off.
        ReferenceLocator.setPublish(locator, Boolean.parseBoolean(value));
        if( ReferenceLocator.getProvider(locator) != null ) {
        	if( ReferenceLocator.isPublish(locator) ){
        		ReferenceLocator.getProvider(locator).addListener(
        				FileWriterThread.getInstance());
        		ReferenceLocator.getLog().info(strings[1]);
        		// With a nonzero instance count the listener just added is removed again, so it
        		// stays attached only while that count is zero.
        		if(ReferenceLocator.instances!=0){
        			ReferenceLocator.getProvider(locator).removeListener(
        					FileWriterThread.getInstance());
        			ReferenceLocator.getLog().info(strings[0]);
        		}
        	} else {
        		ReferenceLocator.getProvider(locator).removeListener(
        				FileWriterThread.getInstance());
        		ReferenceLocator.getLog().info(strings[0]);
        	}
        }
        return true;
    }
}
