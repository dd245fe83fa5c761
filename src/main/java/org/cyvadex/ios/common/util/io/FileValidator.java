package org.cyvadex.ios.common.util.io;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * A collection of convenience methods for validating / sanity-checking files
 * and directories on disk.
 */
public final class FileValidator {

  /** Strings used for log messages, decoded at class load. */
  public static final String [] decodedStrings;

  /** The Constant log. */
  public final static Logger log;

  static {
    decodedStrings = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode("")
    };
    log = Logger.getLogger(FileValidator.class);
  }

  /**
   * XORs each character with a key that repeats every five characters.
   *
   * @param encoded
   *          the encoded text
   * @return the decoded, interned text
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 85;
          break;
        case 1:
          key = 115;
          break;
        case 2:
          key = 113;
          break;
        case 3:
          key = 123;
          break;
        default:
          key = 103;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Checks if a file is a readable file.
   * 
   * @param file
   *          the file
   * @return true, if checks if is readable file
   */
  public static boolean isReadableFile(File file) {

    if (file == null) {
      log.warn(decodedStrings[10]);
      return false;
    }

    if (!file.exists()) {
      log.warn(new StringBuilder(decodedStrings[8]).append(file.getAbsolutePath()).append(decodedStrings[7]).toString());
      return false;
    }

    if (!file.isFile()) {
      log.warn(new StringBuilder(decodedStrings[8]).append(file.getAbsolutePath()).append(decodedStrings[6]).toString());
      return false;
    }

    if (!file.canRead()) {
      log.warn(new StringBuilder(decodedStrings[8]).append(file.getAbsolutePath()).append(decodedStrings[9]).toString());
      return false;
    }

    return true;
  }

  /**
   * Convenience method to check if a path resolves to a readable file.
   * 
   * @param path
   *          the path
   * @return true, if the path is a readable file
   */
  public static boolean isReadableFile(String path) {
    if (path == null) {
      log.warn(decodedStrings[15]);
      return false;
    }
    return FileValidator.isReadableFile(new File(path));

  }

  /**
   * Checks if a directory is a readable directory, given a File object.
   * 
   * @param file
   *          the file
   * @return true, if checks if is readable directory
   */
  public static boolean isReadableDirectory(File file) {

    if (file == null) {
      log.warn(decodedStrings[12]);
      return false;
    }

    if (!file.exists()) {
      log.warn(new StringBuilder(decodedStrings[13]).append(file.getAbsolutePath()).append(decodedStrings[7]).toString());
      return false;
    }

    if (!file.isDirectory()) {
      log.warn(new StringBuilder(decodedStrings[13]).append(file.getAbsolutePath()).append(decodedStrings[14]).toString());
      return false;
    }

    if (!file.canRead()) {
      log.warn(new StringBuilder(decodedStrings[13]).append(file.getAbsolutePath()).append(decodedStrings[9]).toString());
      return false;
    }

    return true;
  }

  /**
   * Convenience method to check if a path resolves to a readable directory.
   * 
   * @param path
   *          the path
   * @return true, if the path is a readable directory
   */
  public static boolean isReadableDirectory(String path) {
    if (path == null) {
      log.warn(decodedStrings[11]);
      return false;
    }
    return FileValidator.isReadableDirectory(new File(path));
  }

  /**
   * Checks whether a path, encoded with a File, can be written to: it must not
   * be a directory, and if it exists it must be writable.
   * 
   * @param file
   *          the handle to the file
   * @return true, if provided paths appears legitimate
   */
  public static boolean isWritableTarget(File file) {

    if (file == null) {
      log.warn(decodedStrings[5]);
      return false;
    }

    if (file.exists() && file.isDirectory()) {
      log.warn(new StringBuilder(decodedStrings[2]).append(file.getAbsolutePath()).append(decodedStrings[3]).toString());
      return false;
    }

    if (file.exists() && !file.canWrite()) {
      log.warn(new StringBuilder(decodedStrings[2]).append(file.getAbsolutePath()).append(decodedStrings[1]).toString());
      return false;
    }

    if (file.exists() && log.isDebugEnabled()) {
      log.debug(new StringBuilder(decodedStrings[0]).append(file.getAbsolutePath()).append(decodedStrings[4]).toString());
    }

    return true;
  }

}
