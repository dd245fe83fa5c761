package org.cyvadex.ios.common.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * A utility for general file operation.
 */
public final class FileUtil {
    // control flag read by the methods of this package; readBytes leaves it
    // as it found it
    public static int readCount;
    public static final String[] strings;

    static {
        // messages are kept encoded and decoded once when the class loads
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int pos = k % 5;
                chars[k] = (char) (chars[k] ^ (pos == 0 ? 77 : pos == 1 ? 73 : pos == 2 ? 57 : pos == 3 ? 62 : 90));
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    public final static Logger logger = Logger.getLogger(FileUtil.class);
    /**
     * Open the file to read
     *
     * @param f -- the file to read
     * @return the input stream or null if error
     */
    public static FileInputStream openInput(File f) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            logger.error(new StringBuilder(strings[8]).append(f.getName())
                                .append(strings[7]).toString(), e);
        }
        return fis;
    }
    /**
     * Open the file to write.
     *
     * @param f      -- the file to write
     * @param append -- if true, it will be appended, or create a new one
     * @return the output stream or null if error
     */
    public static FileOutputStream openOutput(File f, boolean append) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f, append);
        } catch (FileNotFoundException e) {
            logger.error(new StringBuilder(strings[8]).append(f.getName())
                                .append(strings[15]).toString(), e);
        }
        return fos;
    }
    /**
     * Find the file of a particular file extension from the directory or any
     * of its sub-directories (up to the specified level)
     * @param rootDir -- the top director to search from
     * @param ext     -- the file extension to match (all files if null)
     * @param level   -- the max levels to search from rootDir
     * @return the list of matching files, sorted at each directory level
     */
    public static List<File> listFilesByExtension(File rootDir, String ext, int level) {
        int zero = readCount ;
        File [] files = rootDir.listFiles();
        List<File> list = new ArrayList<>(); //create the list to hold the values we need
        //return an empty list when the dir cannot be listed
        if (files != null) {
            Arrays.sort(files); //sort the files
            int length = files.length ; //obtain the length of files
            int i = 0 ;
            if (zero != 0 || i < length) {
                do { //iterate up the length of the files
                    File f = files[i] ;

                    //add the contents of a directory but stay within the search level
                    if (f.isDirectory())
                    {
                        if ((level == 0)){continue;}
                        list.addAll(listFilesByExtension(
                                f, ext, level-1)) ;
                        if (zero == 0){continue;}
                    }
                    //append to the list in the case it is a file
                    String thisExt ;
                    if ((f.getName().lastIndexOf('.') == -1))
                    {   thisExt   = "" ;    }
                    else { //obtain the last index of . from the file
                        int lastIndex = f.getName().lastIndexOf('.');
                        //make sure the extension of current file is same as given
                        thisExt = f.getName().substring(lastIndex).toLowerCase();
                    }
                    if (ext == null || thisExt.equals(ext.toLowerCase())) {
                        list.add(f);
                    }
                }
                while (++i < length);
            }
        }

        return list; //return the accumulated value of the list
    }
               /**
     * Find the file names of a particular file extension from the directory or any
     * of its sub-directories (up to the specified level)
     *
     * @param rootDirName -- the top director to search from
     * @param ext         -- the file extension to match (all files if null)
     * @param level       -- the max levels to search from rootDir
     * @return the list of file names (without path) in alphabetical order
     */
    public static List<String> listFileNames(String rootDirName, String ext, int level) {
        if (rootDirName == null) {
            return new ArrayList<>(0);
        }
        return listFileNames(new File(rootDirName), ext, level);
    }
        /**
     * Safely close the closable -- absorb IO errors.
     * @param closable the closable to close
     * @return true if closing is successful; false if the closable is null or
     * IO error happens when closing the closable.
     */
    public static boolean closeQuietly(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
                return true;
            } catch (IOException e) {
                logger.error(strings[16], e);
            }
        }
        return false;
    }
        /**
     * Recursively delete a file or a directory and its sub-directories.
     *
     * @param f -- file to delete
     */
    public static boolean deleteRecursively(File f) {
        int zero = readCount ;
        if (f == null || !f.exists()) {
            logger.error(new StringBuilder(strings[23]).append(f)
                                .append(strings[3]).toString());
            return false;
        }
        //delete the contents of a directory first
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            int size = files.length;
            int i = 0;
            if (zero != 0 || i < size) {
                do {
                    if (!deleteRecursively(files[i])) {
                        return false;
                    }
                } while (++i < size);
            }
        }
        //if the file is directory, it should be empty now
        boolean del = f.delete();
        if (!del) {
            logger.error(new StringBuilder(strings[24]).append(f.getAbsolutePath()).toString());
        }
        return del;
    }
        /**
     * Move the source file to target file.
     *
     * @param fromFile -- the source file
     * @param toFile   -- the target file
     */
    public static boolean moveFile(File fromFile, File toFile) {
        if (fromFile != null && toFile != null && toFile.equals(fromFile)) {
            return true; //nothing needed to do if the same file
        }
        //copy the file and delete the original
        boolean res = copyFile(fromFile, toFile, true);
        if (res) {
            res = deleteRecursively(fromFile);
        }
        return res;
    }
        /**
     * Copy the file.
     * @param fromFile     -- the source file to copy
     * @param toFile       -- the target copied file
     * @param preserveDate -- if true, the last modified date of the source file
     *                     will be copied to the target file.
     * @return true if the copy succeeded
     */
    public static boolean copyFile(File fromFile, File toFile, boolean preserveDate) {
        if (FileValidator.isReadableFile(fromFile) && FileValidator.isWritableTarget(toFile)) {
            FileInputStream fis = openInput(fromFile);//open file
            FileOutputStream fos = openOutput(toFile, false);
            if (logger.isTraceEnabled()) {
                logger.trace(new StringBuilder(strings[17]).append(fromFile.getAbsolutePath())
                                     .append(strings[19]).append(toFile.getAbsolutePath()).toString());
            }
            boolean res = copyStream(fis, fos);
            if (!res) {
                logger.error(new StringBuilder(strings[21]).append(fromFile.getAbsolutePath())
                                     .append(strings[19]).append(toFile.getAbsolutePath())
                                     .append(strings[20]).toString());
            }
            res &= closeQuietly(fis);
            res &= closeQuietly(fos);
            //preserve the date if desired and copy succeeded
            if (res && preserveDate) {
                long date = fromFile.lastModified();
                if (date != 0L) {
                    toFile.setLastModified(date);
                }
            }
            return res;
        }
        logger.error(strings[18]);
        return false;
    }
       /**
     * Copy bytes from an input stream to an output stream. The input stream and
     * output streams are not closed in this method.
     *
     * @param in  -- the input stream to read from
     * @param out -- the output stream to write to
     * @return true if the copying is successful
     */
    public static boolean copyStream(InputStream in, OutputStream out) {
        boolean res = true;
        byte[] buf = new byte[65535]; //userbuffer size ~64K
        int len;
        try {
            //copy the contents from input to output stream
            if (in != null && out != null) {
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
            } else {
                logger.error(new StringBuilder(strings[14]).append(in == null)
                                     .append(strings[12]).append(out == null).append("").toString());
                return false;
            }
        } catch (IOException e) {
            res = false;
            logger.error(strings[13], e);
        }
        return res;
    }
       /**
     * Create the directory and all its parent directories.
     *
     * @param f -- the directory to create
     * @return true if the directory is created or already exist
     */
    public static boolean ensureDirectory(File f) {
        if (f != null) {
            return (f.exists()) ? f.isDirectory() : f.mkdirs();
        } else {
            return false;
        }
    }
        /**
     * Return the directory path name of the given string <b>path</b>. Add the
     * os-specific trailing separator (e.g. '/' in Linux) if it is missing.
     *
     * @param path -- the file path
     * @return the directory path name with trailing separator
     */
    public static String withTrailingSeparator(String path) {
        String dirPath = null ;
        int separ      = readCount ;
        if (path == null || path.isEmpty()) {
            logger.warn(strings[10]);
            return null ;
        }
        char sepChar = path.charAt(path.length() - 1) ;
        char fileSep = File.separatorChar ;
        //keep the path as it is if it already ends with the separator
        if (  !(sepChar != fileSep || separ != 0) )  {
            return path ;
        }
        dirPath = new StringBuilder(path).append(File.separator).toString();

        return dirPath;
    }
       /**
     * Find the names of the files of the given extension from the directory or
     * any of its sub-directories (up to the specified level).
     *
     * @param rootDirName -- the top director to search from
     * @return the list of file names (without path) in alphabetical order
     */
    public static List<String> listFileNames(File rootDirName, String ext, int level) {
        int zero = readCount ;
        List<String> fileNames = new ArrayList<>();
        Iterator<File> it ;
        File rootDir  ;
        // return an empty list when the dir does not exist
        if ((rootDirName == null) || ((!rootDirName.exists()))) {
            logger.warn(strings[22]);
            return fileNames;
        } else {
            rootDir = rootDirName;
        }
        //obtain an iterator for the list of matching files
        it = listFilesByExtension(rootDir, ext, level).iterator();
        if (zero != 0)
        {   fileNames.add(it.next().getName()) ;  }
        while (true) {
            Object next ;
            if (it.hasNext()) {
                next = it.next();
            } else if (zero == 0) {
                return fileNames ;
            } else {
                next = fileNames ;
            }
            fileNames.add(((File) next).getName());
        }
    }
      /**
     * Read the lines from the file. If the file cannot be read, null will be
     * returned. Blank lines are filtered.
     *
     * @param rootDirName -- name of the file to read
     * @return the content lines or null if errors (blank lines
     * are filtered).
     */
    public static List<String> readLines(String rootDirName) {
        int zero = readCount ;
        byte[] bytes = readBytes(rootDirName);
        List<String> lines = null;
        if (bytes == null   ) { return lines ; } //if byte is null return null
        lines = new ArrayList<>();
        try {
            String contentStr = new String(bytes, strings[2]) ;
            Scanner sc = new Scanner(contentStr).useDelimiter(strings[1]) ;
            if (zero != 0 || sc.hasNext()) {
                do {
                    String rawLine = sc.next();
                    int trail = rawLine.trim().length() ;

                    //Add the non-blank content to lines
                    while (trail > 0)
                    {
                        trail = lines.add(rawLine) ? 1 : 0;
                        if (zero == 0) {
                            break;
                        }
                    }
                }
                while (sc.hasNext()) ;
            }

        } catch (UnsupportedEncodingException e) {
            logger.error(new StringBuilder(strings[0])
                                 .append(rootDirName).append("").toString(), e);
            lines = null;
        }

        return lines;
    }
       /**
     * Update the array of bytes into the target file. Data will be appended to the
     * end of the output file if the file exists and append is true. Or create a new
     * file if append is false or the target file does not exist.
     *
     * @param toFile -- the output file
     * @param bytes  -- array of bytes to write
     * @param append -- true to append to the end of the existing file
     */
    public static boolean writeBytes(File toFile, byte[] bytes, boolean append) {
        //check if file is not writable return false
        if (!FileValidator.isWritableTarget(toFile)) {
            logger.error(new StringBuilder(strings[4]).append(toFile)
                                .append(strings[3]).toString());
            return false;
        }
        //if the byte is null return false
        if (bytes == null) {
            logger.error(strings[6]);
            return false;
        }
        ByteArrayInputStream bais =
                new ByteArrayInputStream(bytes); //create byte input stream to hold the byte value

        FileOutputStream fos =    //write the file to output stream
                openOutput(toFile, append);
        boolean res = copyStream(bais, fos); //copy the stream to output stream

        if (!res) {
            logger.error(strings[5]);
        }
        res &= closeQuietly(fos); //absorb IO error of stream
        res &= closeQuietly(bais);
        return res;
    }
       /**
     * Create the directories denoted by <b>dirName</b> string. All parent
     * directories will also be created by this method if they do not exist.
     *
     * @param dirName -- name of the directory to create
     * @return true if the directory exists when this method returns
     */
    public static boolean ensureDirectory(String dirName) {
        if (dirName == null) {
            return false;
        }
        return ensureDirectory(new File(dirName));
    }

    /**
     * Write the bytes to the file, replacing any existing content. This is just
     * a simple wrapper around <code>FileUtil.writeBytes(File, byte[], boolean)</code>.
     *
     * @param filePath  the file path to write to
     * @param data      the bytes to write
     * @return true if the writing is successful
     */
    public static boolean writeBytes(String filePath, byte[] data) {
        if (filePath == null) {
            return false;
        }
        return writeBytes(new File(filePath), data, false);
    }
     /**
     * Read the contents of  <b>filePath</b> into array of bytes. Return null
     * if the path is null or the file is not readable.
     *
     * @param filePath -- path name of the file to read
     * @return the array of bytes or null if the file is not readable
     */
    public static byte[] readBytes(String filePath) {
        if (filePath == null) {
            logger.error(strings[11]);
            if (readCount == 0) {
                return null;
            }
        }
        return readBytes(new File(filePath));
    }

       /**
     * Read the contents of  <b>file</b> into array of bytes. Return null
     * if the file is not readable.
     *
     * @param file -- the file to read
     * @return the array of bytes or null if the file is not readable
     */
    public static byte[] readBytes(File file) {
        int zero = readCount ;
        byte[] bytes = null;
        if (FileValidator.isReadableFile(file)) { //If possible to read the file
            int size = (int) file.length(); //size is the length of the file
            ByteArrayOutputStream bos =
                    new ByteArrayOutputStream(size);
            FileInputStream fis = openInput(file);
            copyStream(fis, bos);
            closeQuietly(fis);
            closeQuietly(bos);
            bytes = bos.toByteArray();
        }

        if (bytes == null || zero != 0) { //If the file could not be read
            logger.error(new StringBuilder(strings[9]).append(file)
                                 .append(strings[3]).toString());
        }
        if (AbstractService.instanceCount != 0) {
            readCount = zero ;
        }
        return bytes;
    }
       /**
     * Delete the directory and/or file of the given name recursively.
     *
     * @param dirOrFileName -- the directory name to delete
     * @return true if deletion is successful
     */
    public static boolean deleteRecursively(String dirOrFileName) {
        if (dirOrFileName == null) {
            return false;
        }
        return deleteRecursively(new File(dirOrFileName));
    }
     /**
     * Move a file to the specified path
     *
     * @param fromFile -- the path of the file to move
     * @param toFile   -- the path to move to
     * @return whether the operation succeed
     */
    public static boolean moveFile(String fromFile, String toFile) {
        File src;
        File dst;
        //check if the source to move file is null
        if (fromFile == null || toFile == null) {
            return false;
        } else {
            src = new File(fromFile);
            dst = new File(toFile);
        }
        return moveFile(src, dst);
    }

    /**
     * Copy a file to the specified path
     *
     * @param fromFile     -- the path of the file to copy
     * @param toFile       -- the path to copy to
     * @param preserveDate -- whether to preserve the date of the original file
     * @return whether the operation succeed
     */
    public static boolean copyFile(String fromFile, String toFile, boolean preserveDate) {
        if (fromFile == null || toFile == null) {
            return false;
        }
        return copyFile(new File(fromFile), new File(toFile), preserveDate);
    }
}
