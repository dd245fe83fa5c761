/*
 * Divides a location's bounding box into a SizeX by SizeY by SizeZ grid of cells and stores one
 * object per cell as a gzip-compressed serialized file, read from an open jar or from a cache
 * directory. initialize measures the grid from the location's shape and calls setupDirectories,
 * which builds both the cache directory and the jar entry prefix from the chain of parent
 * locations. Positions map to 1-based cell indices through toIndex or toCellIndex, and cellKey
 * turns an index into a file name. getCell keeps one cell in memory (cachedValue at lastIndex) and
 * writes it back to the ContentCube or the file cache before another cell is fetched; reset
 * flushes that slot.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position2D;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Only ReloadMode, the three sizes and ContentType are serialized; every other instance field is
 * transient.
 */
public abstract class TiledContentHandler implements Serializable {

    public boolean ReloadMode;
    public int SizeX = 1;
    public int SizeY = 1;
    public int SizeZ = 1;
    /**
     * Names the last directory level of both cacheDir and jarPath.
     */
    public String ContentType = strings[1];
    
    /**
     * Java deserialization does not run initializers for transient fields, so after reading an
     * instance these come back as false, null or zero; initialized is then false, which lets
     * initialize rebuild them.
     */
    public transient boolean retryEnabled = true;
    public transient String jarPath = "";
    public transient int[] defaultIndex = new int[] { 1, 1, 1 };
    public transient ContentCube contentCube;
    public transient int[] lastIndex;
    public transient Object cachedValue;
    public transient boolean initialized, twoDimKeys;
    public transient Location location;
    public transient Position3D origin;
    public transient float cellWidth, cellHeight, cellDepth;
    public transient File currentDir;
    public transient String cacheDir;
    public transient JarFile jarFile;
    public transient boolean cacheReady;
    /**
     * Static, so one array is shared by every handler.
     */
    public static transient JarEntry[] entries = null;
    
    public static final long serialVersionUID = 1L;
    
    public TiledContentHandler(Location location) {
        this.location = location;
    }

    /**
     * a_part must occur in a_text, otherwise indexOf gives -1 and substring(0, -1) throws
     * StringIndexOutOfBoundsException. Example: removeFirst("abcabc", "bc") finds index 1 and
     * joins "a" with "abc" into "aabc".
     */
    public static String removeFirst(String a_text, String a_part) {
        int lIndexOf = a_text.indexOf(a_part);

        return a_text.substring(0, lIndexOf).concat(a_text.substring(lIndexOf + a_part.length(), a_text.length()));
    }

    /**
     * Static and shared by all handlers; many branches below behave differently only when it is
     * nonzero.
     */
    public static int bypassFlag = 0;

    /**
     * ReloadMode ends false only when the grid is a single cell and bypassFlag is zero; any larger
     * size, or a nonzero bypassFlag, sets it true. toCellIndex depends on it.
     */
    private void updateReloadMode() {
        if (SizeX == 1 && SizeY == 1 && SizeZ == 1) {
            ReloadMode = false;
            if (bypassFlag == 0)
                return;
        }
        ReloadMode = true;
    }

    public void onRelease() {
    }

    /**
     * Points currentDir at a_path and creates it unless a jar is open and a_type is false, in
     * which case it reports true without touching the disk. mkdirs returns false when the
     * directory already exists, so a repeated setup of the same cache reports false.
     */
    private boolean ensureDirectory(String a_path, boolean a_type) {
        currentDir = new File(a_path);
        if (jarFile == null || a_type)
            return currentDir.mkdirs();
        return true;
    }
    
    public static final String[] strings;

    // decodes the string table
    static {
        String[] table = new String[] { "", "", "", "", "", "", "" };
        for (int t = 0; t < table.length; t++) {
            char[] chars = table[t].toCharArray();
            for (int c = 0; c < chars.length; c++) {
                int key;
                // Each character is XORed with a key that repeats every five positions, and each
                // result is interned so equal entries share one instance.
                switch (c % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 44;
                    break;
                }
                chars[c] = (char) (chars[c] ^ key);
            }
            table[t] = new String(chars).intern();
        }
        strings = table;
    }
    
    public static void setEntries(JarEntry[] entries) {
        TiledContentHandler.entries = entries;
    }

    public static JarEntry[] getEntries() {
        return entries;
    }

    /**
     * Reads the cell's file through loadObject and places the result in the single cache slot used
     * by getCell and reset, replacing any value already held there without storing it. A missing
     * or unreadable cell yields null and empties the slot.
     */
    public Object loadCell(int x, int y, int z, int min, int max) {
        final int[] index = new int[] {x, y, z };
        Object lObject = loadObject(cellKey(index) + strings[0], min, max);
        cachedValue = lObject;
        lastIndex = index;
        return lObject != null ? lObject : null;
    }//loadCell

    /**
     * Override as needed to transform the loaded value
     */
    public Object transformValue(int x, int y, int z, int min, int max, Object input) {
        return input;
    }

    public Object loadObject(final String path) {
        return loadObject(path, null, 0, 100);
    }

    public Object loadObject(final String path, int min, int max) { 
        return loadObject(path, null, min, max);
    }
    
    public Object loadObject(final String path, JarEntry lEntry) {
        return loadObject(path, lEntry, 0, 100);
    }

    /**
     * Reads one object in the format saveObject writes: GZIP around Java serialization. With an
     * open jar the entry is jarPath + path and the directory is never consulted; without one the
     * file is cacheDir + path. Every failure ends in null, the file branch printing the stack
     * trace except for a missing file.
     */
    public Object loadObject(String path, JarEntry lEntry, int min, int max) {
        Object lObject = null;
        final String fullpath = cacheDir + path;
        FileInputStream lInputStream;
        GZIPInputStream lDeflate;
        ObjectInputStream lObjectInputStream;
        if (jarFile != null) {
            try {
                // A caller-supplied entry skips the lookup by name.
                if (lEntry == null)
                    lEntry = jarFile.getJarEntry(jarPath + path);
                if (lEntry == null)
                    return null;

                InputStream lResJar = jarFile.getInputStream(lEntry);

                lDeflate = new GZIPInputStream(lResJar);
                lObjectInputStream = new ObjectInputStream(lDeflate);
                lObject = lObjectInputStream.readObject();
                lObjectInputStream.close();
                lDeflate.close();
                return lObject;
            } catch (Exception lException) {
                return null;
            }
        }
        try {
            lInputStream = new FileInputStream(fullpath);
        } catch (FileNotFoundException lFNE) {
            return null;
        }

        try {
            lDeflate = new GZIPInputStream(lInputStream);
            lObjectInputStream = new ObjectInputStream(lDeflate);
        } catch (IOException lIOE) {
            lIOE.printStackTrace();
            return null;
        }

        // A read failure leaves lObject null but still falls through to close the streams.
        try {
            lObject = lObjectInputStream.readObject();
        } catch (EOFException lEOFE) {
            lEOFE.printStackTrace();
        } catch (Exception lException) {
            lException.printStackTrace();
        }

        try {
            lObjectInputStream.close();
            lDeflate.close();
            lInputStream.close();
        } catch (IOException lE) {
            lE.printStackTrace();
        }
        return lObject;
    }

    /**
     * x is written unpadded; y and z use as many digits as SizeY and SizeZ have. For SizeY 12,
     * SizeZ 5 and index {4, 3, 2}, lY is "03" and lZ is "2", giving strings[6] followed by "4032".
     */
    public String cellKey(final int[] index) {
        // y and z are zero-padded to the digits of their axis size, so that no two cells join to one key
        final String lY = String.format(Locale.ROOT, "%0" + Integer.toString(SizeY).length() + "d", index[1]);
        final String lZ = String.format(Locale.ROOT, "%0" + Integer.toString(SizeZ).length() + "d", index[2]);
        // With twoDimKeys set and bypassFlag zero the z part is left out, so every cell of one
        // vertical column shares a key.
        if (twoDimKeys) {
            String lKey = strings[6] + index[0] + "" + lY;
            if (bypassFlag == 0)
                return lKey;
        }
        return strings[6] + index[0] + "" + lY + "" + lZ;
    }

    /**
     * Refreshes ReloadMode and calls initialize, but initialize returns at once after its first
     * run, so cellWidth, cellHeight, cellDepth and origin keep the values computed for the first
     * grid.
     */
    public final void setSize(int a_isX, int a_isY, int a_isZ) {
        SizeX = a_isX;
        SizeY = a_isY;
        SizeZ = a_isZ;
        updateReloadMode();
        initialize(location, contentCube);
    }

    /**
     * Initializes the tiled cache once; later calls do nothing.
     */
    public void initialize(Location location, ContentCube contentCube) {
        if (initialized)
            return;
        initialized = true;
        retryEnabled = true;
        this.location = location;
        this.contentCube = contentCube;
        final Position2D cornerBottomLeft = new Position2D(Site.getReferenceFrame());
        final Position2D cornerTopRight = new Position2D(Site.getReferenceFrame());
        final org.cyvadex.ios.nav.model.shape.Box2DH area = location.getShape().bounds();
        // cornerBottomLeft receives the maximum corner of the bounds and cornerTopRight the
        // minimum, so the differences below are positive extents and origin is the minimum corner.
        cornerBottomLeft.x = area.getPositionMax().x;
        cornerBottomLeft.y = area.getPositionMax().y;
        cornerTopRight.x = area.getPositionMin().x;
        cornerTopRight.y = area.getPositionMin().y;
        // Altitudes are the shape's minZ and maxZ divided by 1000.
        final float minAlt = location.getShape().minZ() / 1000.0F;
        final float maxAlt = location.getShape().maxZ() / 1000.0F;

        // Example: x bounds 100 to 140 with SizeX 4 give cellWidth 10 and origin.x 100; minZ 0 and
        // maxZ 3000 with SizeZ 3 give altitudes 0 to 3 and cellDepth 1.
        cellWidth = (cornerBottomLeft.x - cornerTopRight.x) / SizeX;
        cellHeight = (cornerBottomLeft.y - cornerTopRight.y) / SizeY;
        cellDepth = (maxAlt - minAlt) / SizeZ;
        origin = new Position3D(cornerTopRight.x, cornerTopRight.y, minAlt, cornerTopRight.frame);
        defaultIndex = new int[] {1, 1, 1};
        // Fills cacheDir and jarPath, which every later load and save builds its path from.
        setupDirectories();
        cacheReady = isUsable();
    }//initialize

    /** 
     * Stores the value of the given cell in the file cache.
     * @return false on failure
     */
    public boolean saveCell(int x, int y, int z, Object value) {
        return saveObject(cellKey(new int[] { x, y, z }) + strings[0], value);
    }

    /** 
     * Writes the object gzip-compressed into the cache directory.
     * If the file cannot be opened, the directory is created and
     * the write is retried once; that attempt still returns false.
     * @return false on failure
     */
    public boolean saveObject(String path, Object value) {
        // Writes to cacheDir + path even while a jar is open, whereas loadObject then reads from
        // the jar.
        final String fullpath = cacheDir + path;
        FileOutputStream lOutputStream;
        ObjectOutputStream lIosTile;

        try {
            lOutputStream = new FileOutputStream(fullpath);
            lIosTile = new ObjectOutputStream(new GZIPOutputStream(lOutputStream));
        } catch (IOException e) {
            // retryEnabled is cleared before recursing, so at most one retry happens until
            // initialize sets it again.
            if (retryEnabled) {
                retryEnabled = false;
                ensureDirectory(cacheDir, true);
                saveObject(path, value);
            }
            return false;
        }

        try {
            lIosTile.writeObject(value);
        } catch (Exception lE) {
            lE.printStackTrace();
            return false;
        }

        try {
            lIosTile.flush();
            lIosTile.close();
            lOutputStream.flush();
            lOutputStream.close();
        } catch (IOException lIOE) {}
        return true;
    }//saveObject

    /**
     * Compares only the first three elements and treats a null array as unequal.
     */
    public boolean sameIndex(int[] a_aIndex, int[] b_aIndex) {
        if (a_aIndex == null || b_aIndex == null)
            return false;
        if (a_aIndex[0] == b_aIndex[0] && a_aIndex[1] == b_aIndex[1] && a_aIndex[2] == b_aIndex[2])
            return true;
        return false;
    }

    /**
     * Indices are 1-based and the float quotient is truncated. Example: origin.x 100, cellWidth
     * 10, SizeX 4: x 125 gives 3.5, so 3; x 140 gives 5 and the method returns null, so the upper
     * boundary belongs to no cell; x 95 gives 0.5, so 0, also null.
     */
    public int[] toIndex(Position3D pos) {
        final int[] a_iIndex = new int[] {
                new Float((pos.x - origin.x) / cellWidth + 1.0f).intValue(),
                new Float((pos.y - origin.y) / cellHeight + 1.0f).intValue(),
                new Float((pos.z - origin.z) / cellDepth + 1.0f).intValue() };
        if (a_iIndex[0] < 1 || a_iIndex[0] > SizeX ||
                a_iIndex[1] < 1 || a_iIndex[1] > SizeY ||
                a_iIndex[2] < 1 || a_iIndex[2] > SizeZ)
            return null;
        return a_iIndex;
    }//toIndex

    /**
     * contentCube must be set. A null result empties the slot, so nothing is written back on the
     * next call; with a nonzero bypassFlag a value saved to the file cache is also copied into
     * contentCube.
     */
    public Object getCell(int x, int y, int z) {
        int[] a_iIndex = { x, y, z };
        Object lRet = null;

        if (cachedValue == null) {
            lastIndex = a_iIndex;

            if (contentCube.cells != null) {
                lRet = contentCube.getCell(a_iIndex[0], a_iIndex[1], a_iIndex[2]);
            } else {
                lRet = loadObject(cellKey(a_iIndex) + strings[0]);
            }
        } else {
            // A repeat request for the cached index returns the held value without touching
            // contentCube or disk.
            if (sameIndex(lastIndex, a_iIndex))
                return cachedValue;

            // without in-memory cells the previous value goes to the file cache
            if (contentCube.cells == null) {
                saveObject(cellKey(lastIndex) + strings[0], cachedValue);
                if (bypassFlag != 0)
                    contentCube.setValue(lastIndex[0], lastIndex[1], lastIndex[2], cachedValue);
            } else {
                contentCube.setValue(lastIndex[0], lastIndex[1], lastIndex[2], cachedValue);
            }
            lastIndex = a_iIndex;

            if (contentCube.cells != null) {
                lRet = contentCube.getCell(a_iIndex[0], a_iIndex[1], a_iIndex[2]);
            } else {
                lRet = loadObject(cellKey(a_iIndex) + strings[0]);
            }
        }
        cachedValue = lRet;
        return lRet;
    }//getCell

    /**
     * Get Position3D representing physical center of a specified cell.
     */
    public Position3D cellCenter(int[] a_iIndex) {
        // Cell i spans origin + (i - 1) * size to origin + i * size, so the centre is origin + (i
        // - 0.5) * size: index 3 with cellWidth 10 gives origin.x + 25, which toIndex maps back to
        // 3.
        final Position3D a_pCtr = new Position3D(origin);
        a_pCtr.x += (a_iIndex[0] * cellWidth - cellWidth / 2);
        a_pCtr.y += (a_iIndex[1] * cellHeight - cellHeight / 2);
        a_pCtr.z += (a_iIndex[2] * cellDepth - cellDepth / 2);
        a_pCtr.valid = true;
        return a_pCtr;
    }//cellCenter

    /**
     * Returns the number of cells along each axis.
     */    
    public int[] getSize() {
        return  new int[] { SizeX, SizeY, SizeZ };    
    }
    
    /**
     * Return cell index based on provided 3D position.
     */
    public int[] toCellIndex(Position3D pos) {
        // Unlike toIndex, positions outside the grid are clamped to the nearest border cell, so
        // the result is never null. While ReloadMode is false and bypassFlag is zero, every
        // position maps to {1, 1, 1}.
        final int[] a_iIndex = new int[3];
        if (!ReloadMode) {
            a_iIndex[0] = 1;
            a_iIndex[1] = 1;
            a_iIndex[2] = 1;
            if (bypassFlag == 0)
                return a_iIndex;
        }
        // Example with origin.x 100, cellWidth 10 and SizeX 4: x 95 gives 0.5, truncated to 0 and
        // raised to 1; x 180 gives 9 and is lowered to 4.
        a_iIndex[0] = new Float((pos.x - origin.x) / cellWidth + 1.0f).intValue();
        a_iIndex[1] = new Float((pos.y - origin.y) / cellHeight + 1.0f).intValue();
        a_iIndex[2] = new Float((pos.z - origin.z) / cellDepth + 1.0f).intValue();
        if (a_iIndex[0] < 1)
            a_iIndex[0] = 1;
        if (a_iIndex[0] > SizeX)
            a_iIndex[0] = SizeX;
        if (a_iIndex[1] < 1)
            a_iIndex[1] = 1;
        if (a_iIndex[1] > SizeY)
            a_iIndex[1] = SizeY;
        if (a_iIndex[2] < 1)
            a_iIndex[2] = 1;
        if (a_iIndex[2] > SizeZ)
            a_iIndex[2] = SizeZ;
        return a_iIndex;
    }

    /**
     * Return cell sizes along each axis.
     * @return float[] {cellWidth, cellHeight, cellDepth}
     */
    public float[] getCellSize() {
        return new float[] { cellWidth, cellHeight, cellDepth };
    }

    /**
     * True when iterating this handler yields no entry.
     */
    public boolean isUsable() {
        // The result is stored in cacheReady at the end of initialize.
        return new EntryIterator(this).next() == null;
    }

    /**
     * Release reference to an object placed into cache
     * Do not release reference to cache structure
     */
    public void reset() {
        // The held value goes into contentCube even when contentCube.cells is null, whereas
        // getCell sends it to the file cache in that case. lastIndex is set whenever cachedValue
        // is, so it is non-null here.
        if (cachedValue != null) {
            contentCube.setValue(lastIndex[0], lastIndex[1], lastIndex[2], cachedValue);
        }
        lastIndex = null;
        defaultIndex = new int[] { 1, 1, 1 };
        cachedValue = null;
    }

    /**         
     * @return true if a jar is open or the cache directory was created
     */
    public boolean setupDirectories() {

        // jarPath is rebuilt from scratch on each call.
        jarPath = "";
        String rString;
        String basePath;
        String subDir;
        int index;
        int top;
        String refFile;
        Location ltl = location;
        Location parent;
        Vector places = new Vector();

        // The subdirectory name comes from the configuration with a default, and is appended to a
        // configured base path; both keys come from the string table.
        subDir = org.cyvadex.ios.common.conf.ConfigManager.store.getOrDefault(strings[3], strings[4]);
        rString = org.cyvadex.ios.common.conf.ConfigManager.store.getProperty(strings[5]) + subDir + File.separator;
        
        places.add(location);

        // Collects the location and its ancestors, stopping before a missing parent or, while
        // bypassFlag is zero, before the model's root location; places runs innermost first.
        do {
            parent = (Location) ltl.getParent();
            if (parent == null || (parent == ModelGlobals.rootLocation && bypassFlag == 0))
                break;
            places.add(parent);
            ltl = parent;
        } while(bypassFlag == 0);
        // Example: for C inside B inside A, whose parent is the root, places is [C, B, A] and top
        // is 2, so the loop appends A, B, C in that order and cacheDir ends with A/B/C/ followed
        // by ContentType and a separator.
        index = places.size() - 1;
        top = index;
        basePath = rString;

        if (bypassFlag != 0 || index >= 0)
            do {
                refFile = ((Location) places.get(index)).shortLocationName + File.separator;
                rString += refFile;
                // Only the outermost location is tried as a jar, named after it; when that jar
                // opens its name also starts jarPath, otherwise, with bypassFlag zero, jarPath
                // begins at the next level.
                if (index == top) {
                    // the outermost location may be packed into a jar
                    try {
                        jarFile = new JarFile(basePath + ((Location) places.get(index)).shortLocationName + strings[2]);
                        jarPath += refFile;
                    } catch (Exception lException) {
                        if (bypassFlag != 0)
                            jarPath += refFile;
                    }
                } else {
                    jarPath += refFile;
                }
                index--;
            } while (index >= 0);

        cacheDir = rString + ContentType + File.separator;
        jarPath += ContentType + File.separator;
        // Separators are stripped, so the entry prefix is the names run together: ABC plus
        // ContentType when the jar for A opened, BC plus ContentType when it did not.
        jarPath = jarPath.replace(File.separator, "");

        // With a jar open this reports true without creating the directory.
        return ensureDirectory(cacheDir, false);
    }//setupDirectories

    /**
     * Empties the cache slot and deletes each entry of cacheDir; File.delete fails without an
     * error on non-empty subdirectories. A missing directory makes list return null, which also
     * counts as success, so the method returns true in every case.
     */
    public boolean clearCache() {
        cachedValue = null;
        currentDir = new File(cacheDir);

        String[] list = currentDir.list();

        if (list == null)
            return true;
        int count = list.length;
        int ii = 0;
        if (bypassFlag != 0 || ii < count)
            do {
                new File(cacheDir + File.separator + list[ii]).delete();
            } while (++ii < count);
        return true;
    }

}//TiledContentHandler
