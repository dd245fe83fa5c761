/*
 * Writes objects in call order to a gzip-compressed Java object stream file at a path resolved
 * against configured folders. doInitialize creates or truncates the file and opens the streams,
 * accepts appends each object, and doShutdown flushes and closes them. NavigationStore writes a
 * name and then a site, or a content key and then its data, between those two calls.
 */
package org.cyvadex.ios.nav.model;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * writes objects to a gzip compressed object stream file
 */
public class GzipObjectWriter extends AbstractService implements ObjectFilter {
	public transient ObjectOutputStream out;
	public transient FileOutputStream outFile;
	public transient String path;
	public transient Logger logger = Logger.getLogger(GzipObjectWriter.class);

	public GzipObjectWriter(final String path) {
		this(path, false);
	}

	/**
	 * Follows the reader's path rules without the registry check. When loadCount is zero, the
	 * first match wins: the given path when relativeOK, else home plus strings[3] plus path when
	 * the strings[5] property is unset. Otherwise later assignments overwrite it.
	 */
	public GzipObjectWriter(final String path, final boolean relativeOK) {
		super();
		final int mode = ModelFactory.loadCount;
		if(relativeOK) {
			this.path = path;
			if(mode == 0) {// path used as given
				return;
			}
		}
		final String propCF = ConfigManager.store.getProperty(strings[5]);
		final String home = ConfigManager.store.getProperty(strings[4]);
		if(propCF == null) {
			this.path = new StringBuilder(String.valueOf(home)).append(strings[3]).append(path)
					.toString();
			if(mode == 0) {
				return;
			}
		}
		this.path = new StringBuilder(String.valueOf(home)).append(propCF).append("")
				.append(path).toString();
	}

	/**
	 * Logs any write failure and returns false instead of throwing.
	 */
	@Override
	public boolean accepts(final Object source) {
		try {
			out.writeObject(source);
		} catch (final Exception e) {
			logger.error(strings[1], e);
			return false;
		}
		return true;
	}

	@Override
	public boolean doInitialize() {
		try {
			outFile = new FileOutputStream(path);
			out = new ObjectOutputStream(new GZIPOutputStream(outFile));
		} catch (final IOException e) {
			logger.error(new StringBuilder(strings[0]).append(path).toString(), e);
			return false;
		}
		return true;
	}

	/**
	 * Closing out also closes the GZIP stream beneath it, which writes the gzip trailer; without
	 * this call the file is left incomplete.
	 */
	@Override
	public void doShutdown() {
		try {
			out.flush();
			out.close();
			outFile.flush();
			outFile.close();
			
		} catch (final IOException e) {
			logger.error(new StringBuilder(strings[2]).append(path).toString(), e);
		}
	}

	public static final String[] strings;
	static {
		// Each pass XORs runningString with a key that cycles through five values by character
		// position and stores the interned result. The switch then moves to the next slot, filling
		// 0 to 5, until case 4 sets the mode to 20 and ends the loop.
		final String[] buildArray = new String[6];
		String runningString = "";
		int runningMode = -1;
		int buildArrayIndex = 0;
		while (true) {
			final char[] runningArray = runningString.toCharArray();
			for (int stringIndex = 0; stringIndex < runningArray.length; stringIndex++) {
				final char runningXor = (char) (runningArray[stringIndex] ^ ((stringIndex % 5) == 0 ? 5
						: ((stringIndex % 5) == 1 ? 'O'
								: ((stringIndex % 5) == 2 ? 89
										: ((stringIndex % 5) == 3 ? 88 : 123)))));
				runningArray[stringIndex] = runningXor;
			}
			buildArray[buildArrayIndex] = new String(runningArray).intern();
			switch (runningMode) {
				case -1:
					runningMode = 0;
					buildArrayIndex = 1;
					runningString = "";
					break;
				case 0:
					runningMode = 1;
					buildArrayIndex = 2;
					runningString = "";
					break;
				case 1:
					runningMode = 2;
					buildArrayIndex = 3;
					runningString = "";
					break;
				case 2:
					runningMode = 3;
					buildArrayIndex = 4;
					runningString = "";
					break;
				case 3:
					runningMode = 4;
					buildArrayIndex = 5;
					runningString = "";
					break;
				case 4:
					runningMode = 20;
					break;
			}
			if (runningMode == 20)
				break;
		}
		strings = buildArray;
	}
}
