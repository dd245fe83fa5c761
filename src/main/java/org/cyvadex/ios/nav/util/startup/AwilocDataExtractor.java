/*
 * Unpacks a zip archive bundled as an Android raw resource into a directory, at most once per
 * directory. extractAwilocData stores the current activity in appContext, validates the path
 * through resolveDirectory, and stops early if the directory already exists. Otherwise it creates
 * the directory, copies the resource stream into an archive file inside it, extracts that file and
 * deletes it. openRawDataStream and resolveDirectory read appContext, so they rely on
 * extractAwilocData having set it first.
 */
package org.cyvadex.ios.nav.util.startup;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.ZipUtils;
import org.cyvadex.ios.common.os.android.ActivityHolder;
import org.cyvadex.ios.common.util.io.FileUtil;

/**
 * Raspakivač Awiloc podataka u folder
 */
public final class AwilocDataExtractor {

	/**
	 * When false, resolveDirectory accepts a path as soon as one storage check has run. When true,
	 * each later check still runs and can overwrite the result.
	 */
	public static boolean strictPathCheck;

	/**
	 * Set on each extractAwilocData call; openRawDataStream and resolveDirectory dereference it
	 * without a null check.
	 */
	public static Context appContext;

	/**
	 * Log messages, the archive name suffix, the resource name and type, and the expected storage
	 * state, filled by the static block below.
	 */
	public static final String[] stringTable;
	public static final Logger logger = Logger.getLogger(AwilocDataExtractor.class);

	/**
	 * Raspakuje arhivu
	 * @param path Putanja do direktorijuma
	 * @return Da li je raspakivanje uspešno
	 */
	public static boolean extractAwilocData(String path) {
		appContext = ActivityHolder.getCurrentActivity();

		// Without an activity there are no resources or files directory to work with, so the call
		// fails after logging.
		if (appContext == null) {
			logger.error(stringTable[8]);
			return false;
		}

		// Returns null for a rejected path, otherwise a path ending in a separator, which lets the
		// archive name be appended directly.
		path = resolveDirectory(path);

		if (path == null)
			return false;

		String archivePath = new StringBuilder(path).append(stringTable[7])
				.toString();

		// Any existing directory counts as already extracted; its contents are not checked.
		if (new File(path).isDirectory()) {
			logger.trace(new StringBuilder(stringTable[6]).append(path)
					.append(stringTable[5]).toString());

			return true;
		}

		if (!FileUtil.ensureDirectory(path))
			return false;

		InputStream input = openRawDataStream();
		OutputStream output = openOutputStream(archivePath);

		// Copy, extract and delete run in order, and the first step that fails makes the method
		// return false.
		if (!FileUtil.copyStream(input, output))
			return false;

		if (!ZipUtils.extractArchive(archivePath, path))
			return false;

		if (!FileUtil.deleteRecursively(archivePath))
			return false;

		FileUtil.closeQuietly(input);
		FileUtil.closeQuietly(output);

		return true;
	}

	/**
	 * 
	 * @return Vraća stream ka Awiloc resursu
	 */
	public static InputStream openRawDataStream() {
		Resources resources = appContext.getResources();
		// getIdentifier returns 0 for an unknown name, and openRawResource then throws
		// Resources.NotFoundException.
		return resources.openRawResource(
				appContext.getResources().getIdentifier(

						stringTable[9], stringTable[10],
						appContext.getPackageName()));
	}

	/**
	 * Otvara izlazni stream ka fajlu sa zadatom putanjom
	 * @param path Putanja do fajla
	 * @return Stream ka zadatom fajlu
	 */
	public static OutputStream openOutputStream(String path) {
		try {
			return new FileOutputStream(path);
		} catch (FileNotFoundException fnfe) {
			logger.error(stringTable[0]);
			return null;
		}
	}

	/**
	 * 
	 * @return Da li je externi storage mountovan
	 */
	public static boolean isExternalStorageMounted() {
		boolean mounted = Environment.getExternalStorageState().equals(
				stringTable[12]);

		if (!mounted)
			logger.error(stringTable[11]);

		return mounted;
	}

	/**
	 * Razrešava putanju do direktorijuma
	 * @param path Naziv direktorijuma
	 * @return Putanja do direktorijuma
	 */
	public static String resolveDirectory(String path) {
		// A null path falls through to return null without logging.
		if (path != null) {
			boolean result;

			// The labeled block lets each accepting branch leave with break check, skipping the
			// later checks and the error log.
			check: {
				// da li putanja počinje zadatim prefiksom ili external storage putanjom
				if (!path.startsWith(stringTable[4])
						&& !path.startsWith(Environment.getExternalStorageDirectory()
								.getPath())) {
					// A path outside both known roots is rejected here but can still pass the
					// internal storage check below.
					result = false;
				} else {
					result = isExternalStorageMounted();
					if (!strictPathCheck)
						break check;
				}

				// da li putanja počinje internal storage putanjom
				if (path.startsWith(appContext.getFilesDir().getPath())) {
					// Files-directory paths are accepted only when that directory is both readable
					// and writable.
					result = appContext.getFilesDir().canRead()
							&& appContext.getFilesDir().canWrite();
					if (!strictPathCheck)
						break check;
				}

				logger.error(new StringBuilder(stringTable[1]).append(path)
						.append(stringTable[2]).toString());
			}

			if (result) {
				// Normalises the result: "/data/x" becomes "/data/x/", while "/data/x/" is
				// returned unchanged.
				if (path.endsWith(File.separator))
					return path;

				return new StringBuilder(path).append(File.separator)
						.toString();
			} else {
				logger.error(new StringBuilder(stringTable[1]).append(path)
						.append(stringTable[3]).toString());
			}
		}

		return null;
	}

	static {
		// obfuskovan kod
		{
			int len;
			int i;
			char[] data;
			// Each character is XOR-ed with the key entry at index i % 5, so the character at
			// index 7 uses 124.
			int[] xorKey = { 26, 95, 124, 70, 32 };

			String[] ST = new String[13];
			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[0] = new String(data).intern();

			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[1] = new String(data).intern();

			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[2] = new String(data).intern();

			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[3] = new String(data).intern();

			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[4] = new String(data).intern();

			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[5] = new String(data).intern();

			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[6] = new String(data).intern();

			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[7] = new String(data).intern();

			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[8] = new String(data).intern();

			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[9] = new String(data).intern();

			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[10] = new String(data).intern();

			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[11] = new String(data).intern();

			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[12] = new String(data).intern();

			// The array is published only after all thirteen entries have been built.
			stringTable = ST;
		}
	}

}
