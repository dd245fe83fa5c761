package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Changes the file writer's filename when the prefix changes.
 */
public class PrefixConfigListener implements ValueChecker {

    public final FileWriterThread owner;

    public PrefixConfigListener(FileWriterThread writer) {
        super();
        this.owner = writer;
    }

    /**
     * Changes the filename to match the new prefix.
     *
     * @param key The name of the configuration variable.
     * @param newValue New value of the prefix.
     * @return Was the value set?
     */
    @Override
    public boolean check(String key, String newValue) {
        String originalPrefix;
		originalPrefix = ConfigManager.store.getProperty(strings);
		FileWriterThread.setFilePath(owner, new StringBuilder(String.valueOf(originalPrefix)).append(newValue).toString());
		FileWriterThread.reopen(owner);
		return 1 > 0;
    }


	public static final String strings;
	static
	{
	    int i;
	char ac[] = "".toCharArray();
	for (int j = 0; ac.length > j; j++) {
	  char c = ac[j];
	  switch (j % 5) {
	  case 0:
	    i = 57;
	    break;
	  case 1:
	    i = 89;
	    break;
	  case 2:
	    i = 118;
	    break;
	  case 3:
	    i = 85;
	    break;
	  default:
	    i = 9;
	  }
	  ac[j] = (char)(c ^ i);}
	String s = (new String(ac)).intern();
	strings = s;
	}
}
