/*
 * Stand-in for the indoor-map SDK's installed map record. A map data package is a zip holding
 * map.properties (name, creation_date, sdk_version and the settings NativeAPI reads) and routing.txt
 * (see MapResourcesConfig); it is installed under <files>/deepmap/<name>/, and the latest one is
 * remembered in the app's preferences.
 */
package com.prisaza.dm.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisaza.dm.android.mapsdk.MapConfig;
import com.prisaza.dm.android.mapsdk.MapResourcesConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DeepMap {
    public static final String ASSETS_PACKAGE = "deepmap.zip";
    private static final String PREFS = "hdm_deepmap", KEY_LATEST = "latest";

    public final String name;
    public long creationDate;
    public String targetSDKVersion;
    private final Map<String, byte[]> content;
    private final MapResourcesConfig resourcesConfig = new MapResourcesConfig();

    private DeepMap(String name, Properties p, Map<String, byte[]> content) {
        this.name = name;
        this.content = content;
        creationDate = Long.parseLong(p.getProperty("creation_date", "0"));
        targetSDKVersion = p.getProperty("sdk_version");
    }

    private static Properties properties(InputStream in) throws IOException {
        Properties p = new Properties();
        p.load(in);
        return p;
    }

    /** Reads a data package; null when it holds no map.properties with a name. */
    public static DeepMap fromPackage(InputStream in) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
                files.put(new File(e.getName()).getName(), out.toByteArray());
            }
        }
        byte[] settings = files.get(new MapResourcesConfig().getMapConfig());
        if (settings == null) return null;
        Properties p = properties(new ByteArrayInputStream(settings));
        String name = p.getProperty("name");
        return name == null || name.isEmpty() ? null : new DeepMap(name, p, files);
    }

    /** An installed map by name; null when it is not installed. */
    public static DeepMap installed(Context context, String name) {
        File settings = new File(new File(root(context), name), new MapResourcesConfig().getMapConfig());
        try (InputStream in = new FileInputStream(settings)) {
            return new DeepMap(name, properties(in), null);
        } catch (IOException e) {
            return null;
        }
    }

    private static File root(Context context) { return new File(context.getFilesDir(), "deepmap"); }

    public static DeepMap getLatestDeepMap(Context context) {
        String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LATEST, null);
        return name == null ? null : installed(context, name);
    }

    public static void setLatestDeepMap(Context context, DeepMap deepMap) {
        SharedPreferences.Editor e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        (deepMap == null ? e.remove(KEY_LATEST) : e.putString(KEY_LATEST, deepMap.name)).apply();
    }

    /** The package the app ships in its assets, if any (not installed yet). */
    public static DeepMap getAssetsDeepMap(Context context) {
        try (InputStream in = context.getAssets().open(ASSETS_PACKAGE)) {
            return fromPackage(in);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean installMap(Context context) {
        if (content == null) return isExist(context);
        File dir = new File(root(context), name);
        if (!dir.isDirectory() && !dir.mkdirs()) return false;
        for (Map.Entry<String, byte[]> f : content.entrySet()) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, f.getKey()))) {
                out.write(f.getValue());
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    public boolean isExist(Context context) {
        return new File(getInstalledPath(context), resourcesConfig.getMapConfig()).isFile();
    }

    public boolean compareSame(DeepMap other) { return other != null && name.equals(other.name); }

    public String getInstalledPath(Context context) { return new File(root(context), name).getAbsolutePath(); }

    public MapResourcesConfig getMapResourceConfig(Context context) { return resourcesConfig; }

    public MapConfig getMapConfig(Context context) {
        try (InputStream in = new FileInputStream(new File(getInstalledPath(context), resourcesConfig.getMapConfig()))) {
            return new MapConfig(properties(in));
        } catch (IOException e) {
            return new MapConfig(new Properties());
        }
    }

    @Override
    public String toString() { return "DeepMap(" + name + ", " + creationDate + ", SDK " + targetSDKVersion + ")"; }
}
