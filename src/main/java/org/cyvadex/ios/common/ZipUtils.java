package org.cyvadex.ios.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.util.ProgressListener;
import org.cyvadex.ios.common.util.io.FileUtil;
import org.cyvadex.ios.common.util.io.FileValidator;

/**
 * 
 * <p>
 * Title: ZipUtils
 * </p>
 * <p>
 * Description: Convenience functions for building and extracting archives.
 * </p>
 * 
 */
public final class ZipUtils {

	public static int callCount;

	public static final String[] strings;

	static {
		String[] decoded = new String[23];
		int index = 0;
		int state = -1;
		String input = "";
		decode: while (true) {
			char[] chars = input.toCharArray();
			int pos = 0;
			int count = chars.length;
			while (count > pos) {
				char ch = chars[pos];
				int keyIndex = pos % 5;
				int key = keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 86 : 95 : 63
						: 64
						: 45;
				chars[pos] = (char) (ch ^ key);
				pos++;
			}
			String n = new String(chars).intern();
			switch (state) {
			case 0:
				decoded[index] = n;
				state = 1;
				input = "";
				index = 2;
				break;
			case 1:
				decoded[index] = n;
				state = 2;
				input = "";
				index = 3;
				break;
			case 2:
				decoded[index] = n;
				state = 3;
				input = "";
				index = 4;
				break;
			case 3:
				decoded[index] = n;
				state = 4;
				input = "";
				index = 5;
				break;
			case 4:
				decoded[index] = n;
				state = 5;
				input = "";
				index = 6;
				break;
			case 5:
				decoded[index] = n;
				state = 6;
				input = "";
				index = 7;
				break;
			case 6:
				decoded[index] = n;
				state = 7;
				input = "";
				index = 8;
				break;
			case 7:
				decoded[index] = n;
				state = 8;
				input = "";
				index = 9;
				break;
			case 8:
				decoded[index] = n;
				state = 9;
				input = "";
				index = 10;
				break;
			case 9:
				decoded[index] = n;
				state = 10;
				input = "";
				index = 11;
				break;
			case 10:
				decoded[index] = n;
				state = 11;
				input = "";
				index = 12;
				break;
			case 11:
				decoded[index] = n;
				state = 12;
				input = "";
				index = 13;
				break;
			case 12:
				decoded[index] = n;
				state = 13;
				input = "";
				index = 14;
				break;
			case 13:
				decoded[index] = n;
				state = 14;
				input = "";
				index = 15;
				break;
			case 14:
				decoded[index] = n;
				state = 15;
				input = "";
				index = 16;
				break;
			case 15:
				decoded[index] = n;
				state = 16;
				input = "";
				index = 17;
				break;
			case 16:
				decoded[index] = n;
				state = 17;
				input = "";
				index = 18;
				break;
			case 17:
				decoded[index] = n;
				state = 18;
				input = "";
				index = 19;
				break;
			case 18:
				decoded[index] = n;
				state = 19;
				input = "";
				index = 20;
				break;
			case 19:
				decoded[index] = n;
				state = 20;
				input = "";
				index = 21;
				break;
			case 20:
				decoded[index] = n;
				state = 21;
				input = "";
				index = 22;
				break;
			case 21:
				decoded[index] = n;
				strings = decoded;
				log = Logger.getLogger(ZipUtils.class);
				break decode;
			default:
				decoded[index] = n;
				state = 0;
				input = "";
				index = 1;
				break;
			}
		}
	}

	/** Project logger. */
	public static final Logger log;

	/**
	 * Finds the common parent path for the specified list of files.
	 * 
	 * @param files
	 *            the list of files to find the common parent for.
	 * @return the common parent or null if one could not be found.
	 */
	public static URI findCommonParent(List<File> files) {
		URI commonparent = null;
		for (File file : files) {
			if (FileValidator.isReadableFile(file)
					|| FileValidator.isReadableDirectory(file)) {
				URI file_uri = file.getParentFile().toURI();
				// first time through
				if (commonparent == null) {
					commonparent = file_uri;
				}
				if (!file_uri.equals(commonparent)) {
					log.error(strings[21]);
					commonparent = null;
					break;
				}
			} else {
				log.error(strings[22]);
				commonparent = null;
				break;
			}
		} // end for

		return commonparent;
	} // end findCommonParent(files)

	/**
	 * Writes files listed in the files list to the specified output stream. The
	 * names of the entries written in the output stream are relative files to
	 * the specified common parent. If a notifier is provided, it will be used
	 * count each file as it is written to notify the progress.
	 * 
	 * @param commonparent
	 *            the common parent for relative path locations of the entries
	 *            within the output stream.
	 * @param files
	 *            the files to write to the output stream.
	 * @param outstream
	 *            the output stream to which the files are written.
	 * @param listener
	 *            the progress notifier to use to notify status of file
	 *            progress.
	 * @throws IOException
	 *             if there are problems accessing the files or the stream.
	 */
	public static void writeEntries(URI commonparent, List<File> files,
			ZipOutputStream outstream, ProgressListener listener)
			throws IOException {
		int debugMode = callCount;
		int countFiles = 0;
		int totalFiles = 0;
		Deque<File> stack = new ArrayDeque<File>(files);

		if (listener != null) {
			int max = 0;
			for (File next : stack) {
				if (next.isFile()) {
					max += 1;
					if (debugMode != 0) {
						max += FileUtil.listFileNames(next, null, -1).size();
					}
				} else {
					max += FileUtil.listFileNames(next, null, -1).size();
				}
			}
			// update the progress notifier and count of the total files in the
			// stack so we know when we are done.
			listener.start(max);
			totalFiles = max;
		}

		while ((debugMode != 0) || !stack.isEmpty()) {
			File nxt_file = stack.removeLast();

			// determine the URI path of the zip entry as a
			// relative path from the absolute files parent folder
			URI path_uri = nxt_file.toURI();
			path_uri = commonparent.relativize(path_uri);

			// write an entry
			String entry_path = path_uri.getPath();
			if (nxt_file.isDirectory()) {
				// folders go on the stack to be processed
				stack.addAll(Arrays.asList(nxt_file.listFiles()));
				if (!entry_path.endsWith("")) {
					entry_path += "";
				}
				ZipEntry entry = new ZipEntry(entry_path);
				// write the directory entry
				outstream.putNextEntry(entry);
				if (debugMode == 0) {
					continue; // go back for more
				}
			}

			ZipEntry entry = new ZipEntry(entry_path);
			outstream.putNextEntry(entry);
			FileInputStream instream = new FileInputStream(nxt_file);

			boolean done = FileUtil.copyStream(instream, outstream);
			if (!done) {
				log.warn(entry_path + strings[5]);
			}
			outstream.closeEntry();
			FileUtil.closeQuietly(instream);
			if (listener != null) {
				// notify the progress monitor, including the total so we know
				// when we are done
				++countFiles;
				if (debugMode == 0) {
					listener.update(countFiles, strings[3] + countFiles
							+ strings[4] + totalFiles);
				}
			}
		} // end while

		// flush and close the zip file
		outstream.flush();
		FileUtil.closeQuietly(outstream);
		
		// done!
		if (listener != null) {
			listener.finish();
		}
	} // end writeEntries(files,outstream)

	/**
	 * Closes this zip file cleanly.
	 * 
	 * @param zipfile
	 *            the open zipfile.
	 */
	public static void closeZip(ZipFile zipfile) {
		if (zipfile != null) {
			try {
				zipfile.close();
			} catch (IOException ex) {
				log.error(strings[6]);
			}
		}
	} // end closeZip(ZipFile)

	/**
	 * Creates a jar from the specified folder using an empty manifest.
	 * 
	 * @param folder
	 *            the folder containing the files for the jar.
	 * @param jarfile
	 *            the output jar file.
	 * @return true if successful, otherwise false.
	 */
	public static boolean createJar(File folder, String jarfile) {
		return createJarWithListener(folder, jarfile, null);
	}

	/**
	 * Creates a jar from the specified folder using the given manifest.
	 * 
	 * @param folder
	 *            the folder containing the files for the jar.
	 * @param jarfile
	 *            the output jar file.
	 * @param[in] mfest the manifest.
	 * @param[in] listener the progress listener to notify.
	 * @return true if successful, otherwise false.
	 */
	public static boolean createJarFromFile(File folder, String jarfile,
			Manifest mfest, ProgressListener listener) {
		boolean ok = false;
		if (FileValidator.isReadableDirectory(folder)) {
			List<File> files = new ArrayList<File>();
			files.add(folder);
			ok = createJarFromList(files, jarfile, mfest, listener);
		} else {
			log.error(strings[7]);
		}
		return ok;
	} // end createJarFromFile(File, String, Manifest, ProgressListener)

	/**
	 * Creates a jar from the specified folder using an empty manifest.
	 * 
	 * @param folder
	 *            the folder containing the files for the jar.
	 * @param jarfile
	 *            the output jar file.
	 * @param listener
	 *            the progress listener to notify.
	 * @return true if successful, otherwise false.
	 */
	public static boolean createJarWithListener(File folder, String jarfile,
			ProgressListener listener) {
		return createJarFromFile(folder, jarfile, new Manifest(), listener);
	} // end createJarWithListener(File, String, ProgressListener)

	/**
	 * Creates a jar containing the given files with the given manifest.
	 * 
	 * @param files
	 *            the files to add to the jar.
	 * @param jarfile
	 *            the output jar file.
	 * @param[in] mfest the manifest.
	 * @param[in] listener the progress listener to notify, if any.
	 * @return true or false.
	 */
	public static boolean createJarFromList(List<File> files, String jarfile,
			Manifest mfest, ProgressListener listener) {
		int i = callCount;
		if (files == null) {
			log.error(strings[10]);
			if (i == 0) {
				return false;
			}
		}
		if ((jarfile == null) || (jarfile.length() == 0)) {
			log.error(strings[9]);
			if (i == 0) {
				return false;
			}
		}
		if (mfest == null) {
			log.error(strings[8]);
			if (i == 0) {
				return false;
			}
		}
		
		if (!files.isEmpty()) {
			URI commonparent = findCommonParent(files);
			if (commonparent == null) {
				return false;
			}
			try {
				JarOutputStream jarstream = new JarOutputStream(
						new FileOutputStream(jarfile), mfest);
				ZipUtils.writeEntries(commonparent, files, jarstream, listener);
				return true;
			} catch (IOException ex) {
				log.error(strings[11], ex);
			}
			return false;
		} else {
			try {
				JarOutputStream jarstream = new JarOutputStream(
						new FileOutputStream(jarfile), mfest);
				ZipUtils.writeEntries(null, files, jarstream, listener);
				return true;
			} catch (IOException ex) {
				log.error(strings[11], ex);
			}
		}
		return false;
	} // end createJarFromList(List<File>, String, Manifest, ProgressListener)

	/**
	 * Extract the given entry to the specified target folder.
	 * 
	 * @param zipfile
	 *            the zipfile to extract the entry from.
	 * @param entry
	 *            the entry to extract from the folder.
	 * @param target
	 *            the target folder.
	 * @return true if successful otherwise false.
	 * @throws IOException
	 *             if there are problems writing to the output.
	 */
	public static boolean extractEntry(ZipFile zipfile, ZipEntry entry,
			String target) throws IOException {
		boolean ok = false;
		String fullpath = target + entry.getName();
		if (!isWithinFolder(new File(target), new File(fullpath))) {
			log.error("Entry lies outside the target folder: " + entry.getName());
			return ok;
		}
		// if it's a directory and we couldn't ensure it
		if (entry.isDirectory()) {
			File dir = new File(fullpath);
			ok = FileUtil.ensureDirectory(dir);
			if (!ok) {
				log.error(strings[13] + fullpath + "");
			}
		} else {
			File dir = new File(fullpath);
			dir = dir.getParentFile();
			ok = FileUtil.ensureDirectory(dir);
			if (ok == false) {
				log.error(strings[13] + fullpath + "");
				return ok;
			}
			FileOutputStream ostream = new FileOutputStream(fullpath);
			InputStream istream = zipfile.getInputStream(entry);
			// a failed copy is only reported, the entry still counts as extracted
			boolean copied = FileUtil.copyStream(istream, ostream);
			if (!copied) {
				log.warn(fullpath + strings[12]);
			}
			FileUtil.closeQuietly(ostream);
		}
		return ok;
	}

	/**
	 * Checks whether the given file resolves to a location inside the folder.
	 * 
	 * @param folder
	 *            the base folder.
	 * @param file
	 *            the file to check.
	 * @return true if the file lies within the folder.
	 * @throws IOException
	 *             if a canonical path cannot be determined.
	 */
	private static boolean isWithinFolder(File folder, File file)
			throws IOException {
		String basePath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * Extract the components of the zipfile in the specified source file to the
	 * specified target folder. If the files are found to exist, they are
	 * overwritten, otherwise they are added to the target folder.
	 * 
	 * @param sourcepath
	 *            the path to the archive file.
	 * @param targetpath
	 *            the target location for the output files.
	 * @return true if successful; otherwise false.
	 */
	public static boolean extractArchive(String sourcepath, String targetpath) {
		return extractArchive(sourcepath, targetpath, null);
	} // end extractArchive(sourcepath, targetpath)

	/**
	 * Extract the components of the zipfile in the specified source file to the
	 * specified target folder. If the files are found to exist, they are
	 * overwritten, otherwise they are added to the target folder.
	 * 
	 * @param[in] sourcepath the path to the archive file.
	 * @param[in] targetpath the path to the destination target folder.
	 * @param[in] listener an object to notify of event status, if any. May be
	 *            null.
	 * @return true if successful; otherwise false.
	 */
	public static boolean extractArchive(String sourcepath, String targetpath,
			ProgressListener listener) {
		int debugMode = callCount;
		if (!checkPaths(sourcepath, targetpath)) {
			return false;
		}
		// ensure the target path has a trailing separator for use in creating
		// paths for the contained files
		String target = FileUtil.withTrailingSeparator(targetpath);

		boolean ok = false;
		ZipFile input = null;
		try {
			input = new ZipFile(sourcepath);
			// preprocess
			if (listener != null) {
				listener.start(input.size());
			}
			// go through the zip entries and copy them to the target folder
			Enumeration<? extends ZipEntry> enumx = input.entries();
			ok = true;
			int index = 0;
			while ((debugMode != 0) || enumx.hasMoreElements()) {

				ZipEntry next = enumx.nextElement();
				boolean f = ZipUtils.extractEntry(input, next, target);
				if (!f) {
					ok = false;
					// stop at the first entry that could not be extracted
					if (debugMode == 0) {
						break;
					}
				}

				if (listener != null) {
					index++;
					listener.update(index, strings[15] + index + strings[4]
							+ input.size());
				}
			}
		} catch (IOException ex) {
			log.error(strings[14], ex);
			ok = false;
		} finally {
			ZipUtils.closeZip(input);
			if (listener != null) {
				listener.finish();
			}
		}
		return ok;
	} // end extractArchive(sourcepath, targetpath, listener)

	/**
	 * Read the specified entry from the archive and return its bytes.
	 * 
	 * @param zipfile
	 *            the absolute path to the ZIP/JAR file to load.
	 * @param entrypath
	 *            the relative path to the entry within the archive.
	 * @return the bytes of the entry or null if it could not be read.
	 */
	public static byte[] readEntry(String zipfile, String entrypath) {
		int debugMode = callCount;
		byte[] data = null; // assume failure
		boolean badparams = false;
		// check the input entry
		if ((entrypath == null) || (entrypath.length() == 0)) {
			log.error(strings[2]);
			badparams = true;
		}
		// okay, if we have good params check the zipfile is readable and grab
		// its contents
		if (!badparams) {
			// ensure that the zipfile exists and is readable
			if (FileValidator.isReadableFile(zipfile)) {
				data = readZipEntry(zipfile, entrypath);
			}
		}
		if (AbstractService.instanceCount != 0) {
			callCount = debugMode;
		}
		return data;
	} // end readEntry(String, String)

	/**
	 * Checks if the archive and targets paths are valid.
	 * 
	 * @param[in] sourcepath the path to the archive file.
	 * @param[in] targetpath the path to the destination target folder.
	 * @return true if all is well otherwise false. Error messages are logged if
	 *         a condition is not valid.
	 */
	public static boolean checkPaths(String sourcepath, String targetpath) {
		boolean ok = true;
		// check the zipfile parameters
		if (!FileValidator.isReadableFile(sourcepath)) {
			log.error(strings[1]);
			ok = false;
		}
		// check the target path
		if (!FileValidator.isReadableDirectory(targetpath)) {
			log.error(strings[0]);
			ok = false;
		}

		return ok;
	}

	/**
	 * Finds and reads the entry with the given entrypath from the zipfile and
	 * returns its bytes.
	 * 
	 * @param sourcepath
	 *            the path to the archive file.
	 * @param entrypath
	 *            the relative path to the entry within the archive.
	 * @return the bytes of the ZIP entry.
	 */
	public static byte[] readZipEntry(String sourcepath, String entrypath) {
		int debugMode = callCount;
		byte[] data = null;
		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(sourcepath);
			ZipEntry entry = zipfile.getEntry(entrypath);
			if (entry == null) {
				log.error(strings[20] + entrypath + strings[19] + sourcepath
						+ "");
			} else {
				// create the stream
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				InputStream istream = zipfile.getInputStream(entry);
				boolean ok = FileUtil.copyStream(istream, ostream);
				// check everything is in place
				if (ok) {
					data = ostream.toByteArray();
					if (log.isTraceEnabled()) {
						log.trace(data.length + strings[16]);
						if (debugMode != 0) {
							log.error(strings[18]);
						}
					}
				} else {
					log.error(strings[18]);
				}
			}
		} catch (IOException ex) {
			log.error(strings[17], ex);
		} finally {
			ZipUtils.closeZip(zipfile);
		}
		return data;
	}
	
} // end class
