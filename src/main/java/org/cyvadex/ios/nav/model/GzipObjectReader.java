/*
 * Reads objects back, one per call, from a gzip-compressed Java object stream file whose path the
 * constructor resolves against configured folders. doInitialize opens the file and wraps it in
 * GZIP and object streams, provide returns the stored objects in write order, and doShutdown
 * closes both streams. NavigationStore reads a site name and then a site through this class, or a
 * content key and then whatever that key reads itself.
 */
package org.cyvadex.ios.nav.model;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;

public class GzipObjectReader extends AbstractService implements ValueProvider {
	public transient ObjectInputStream in;
	public transient FileInputStream inFile;
	public transient String path;
	
	public final transient Logger logger = Logger.getLogger(GzipObjectReader.class);

	public GzipObjectReader(final String path) {
		this(path, false);
	}

	/**
	 * The result depends on ModelFactory.loadCount. When it is zero, the first matching rule wins:
	 * the given path if relativeOK, else the home property plus strings[2] plus path when the
	 * strings[3] property is unset. Otherwise each later assignment overwrites the earlier one. If
	 * RegistryHub already finds a GzipObjectReader, no rule runs and path stays null.
	 */
	public GzipObjectReader(final String path, final boolean relativeOK) {
		super();
		final int mode = ModelFactory.loadCount;
		if(RegistryHub.find(GzipObjectReader.class) == null) {
			if(relativeOK) {
				this.path = path;
				if(mode == 0) {
					return;
				}
			}
			final String propCF = ConfigManager.store.getProperty(strings[3]);
			final String home = ConfigManager.store.getProperty(strings[1]);
			if(propCF == null) {
				this.path = new StringBuilder(String.valueOf(home)).append(strings[2]).append(path).toString();
				if(mode == 0) {
					return;
				}
			}
			this.path = new StringBuilder(String.valueOf(home)).append(propCF).append("").append(path).toString();
		}
	}

	/**
	 * Returns null both at end of file and on any other failure, logging each under its own
	 * message, so a stored null looks the same as a failed read.
	 */
	@Override
	public Object provide() {
		try {
			return in.readObject();
		} catch (final EOFException e) {
			logger.error(strings[5], e);
		} catch (final Exception e) {
			logger.error(strings[4], e);
		}
		return null;
	}

	/**
	 * Returns false without opening anything when the file is missing. Only this method sets in
	 * and inFile, so provide and doShutdown depend on a prior true result.
	 */
	@Override
	public boolean doInitialize() {
		final File file = new File(path);
		if(!file.exists()) {
			logger.error(new StringBuilder(strings[6]).append(path).toString());
			return false;
		}
		try {
			inFile = new FileInputStream(path);
			in = new ObjectInputStream(new GZIPInputStream(inFile));
		} catch (final Exception e) {
			logger.error(new StringBuilder(strings[7]).append(path).toString(), e);
			return false;
		}
		return true;
	}

	@Override
	public void doShutdown() {
		try {
			in.close();
			inFile.close();
		} catch (final IOException e) {
			logger.error(new StringBuilder(strings[0]).append(path).toString(), e);
		}
	}

	public static final String[] strings;
	static {
		// Fills slots 0 to 7 in order, as in the writer, and stops once case 6 sets the mode to
		// 20.
		final String[] buildArray = new String[8];
		String runningString = "";
		int runningMode = -1;
		int buildArrayIndex = 0;
		while (true) {
			final char[] runningArray = runningString.toCharArray();
			for (int stringIndex = 0; stringIndex < runningArray.length; stringIndex++) {
				final char runningXor = (char) (runningArray[stringIndex] ^ ((stringIndex % 5) == 0 ? '\"'
						: ((stringIndex % 5) == 1 ? 87
								: ((stringIndex % 5) == 2 ? 38
										: ((stringIndex % 5) == 3 ? 82 : 34)))));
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
					runningMode = 5;
					buildArrayIndex = 6;
					runningString = "";
					break;
				case 5:
					runningMode = 6;
					buildArrayIndex = 7;
					runningString = "";
					break;
				case 6:
					runningMode = 20;
					break;
			}
			if (runningMode == 20)
				break;
		}
		strings = buildArray;
	}
}
