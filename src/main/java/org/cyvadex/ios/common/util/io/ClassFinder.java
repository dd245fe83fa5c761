package org.cyvadex.ios.common.util.io;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.util.FeatureGate;

/**
 * A collection of utilities related to finding and iterating classes on the
 * classpath.
 */
public final class ClassFinder {

  /** Strings used for log messages and lookups, decoded at class load. */
  public static final String [] decodedStrings;

  /** The Constant log. */
  public final static Logger log;

  static {
    decodedStrings = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };
    log = Logger.getLogger(ClassFinder.class);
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
          key = 38;
          break;
        case 1:
          key = 7;
          break;
        case 2:
          key = 97;
          break;
        case 3:
          key = 112;
          break;
        default:
          key = 34;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Finds classes based on a root package name, without specifying a parent
   * type.
   * 
   * @param packageName
   *          the root package name
   * @return the classes as a list
   */
  public static List<Class<?>> findClasses(String packageName) {
    return findClasses(packageName, null);
  }

  /**
   * Finds all classes underneath the supplied root package. Only classes that
   * directly implement the supplied interface will be returned. If the
   * interface is null, the result is empty.
   * 
   * @param packageName
   *          the base package name
   * @param paramType
   *          the interface to filter on
   * @return the list
   */
  public static List<Class<?>> findClasses(String packageName, Class<?> paramType) {

    final List<String> classes = new ArrayList<String>();

    // Turn the package name into a path
    String packageNameFixed = packageName.replace("", File.separator);
    if (log.isTraceEnabled()) {
      log.trace(new StringBuilder(decodedStrings[8]).append(packageName).append(decodedStrings[6]).append(paramType).append("").toString());
    }

    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl instanceof URLClassLoader) {
      URLClassLoader urlcl = (URLClassLoader) cl;
      URL[] urlList = urlcl.getURLs();
      if (urlList.length > 0) {
        int len = urlList.length;
        for (int u = 0; u < len; u++) {
          URL url = urlList[u];
          if (url.getFile().endsWith(decodedStrings[7])) {
            List<String> pathFiles = listJarEntries(url.getPath(), packageNameFixed);
            if (pathFiles.size() > 0) {
              classes.addAll(pathFiles);
            }
            continue;
          }
          // allow for more than just JARs to be loaded
          File res = new File(url.getPath(), packageNameFixed);
          if (res.exists()) {
            List<String> pathFiles = listPrefixedPaths(res.getPath(), packageNameFixed);
            if (pathFiles.size() > 0) {
              classes.addAll(pathFiles);
            }
          }
        }
      }
    } else {
      return findClassesReflectively(packageName, paramType);
    }

    return filterImplementers(classes, paramType);
  }

  /**
   * Lists the matching file names below a directory and prepends the sub path
   * to each of them.
   * 
   * @param absolutePackage
   *          the directory to list
   * @param subPath the sub path
   * @return the list of results
   */
  public static List<String> listPrefixedPaths(final String absolutePackage,
      final String subPath) {
    final List<String> results = new ArrayList<String>();
    final String sub = subPath.replace("", File.separator);
    final List<String> pathFiles = FileUtil.listFileNames(absolutePackage, decodedStrings[2], 0);
    if (pathFiles.size() > 0) {
      for (String path : pathFiles) {
        results.add(new StringBuilder(String.valueOf(sub)).append(File.separator).append(path).toString());
      }
    }
    return results;
  }

  /**
   * Returns a List of the entry names in the supplied JAR file. The entries
   * are filtered to those whose name starts with the supplied prefix.
   * 
   * @param jar
   *          the fully qualified path to the jar file
   * @param subPackage
   *          the prefix entry names must start with, or null for all entries
   * @return a List of entry names
   */
  @SuppressWarnings("unchecked")
  public static List<String> listJarEntries(final String jar, String subPackage) {
    final List<String> entries = new ArrayList<String>();

    if (jar == null) {
      return entries;
    }

    JarFile jarFile = null;
    try {
      jarFile = new JarFile(new File(jar));

      // LOOK AT THE ENTRIES INSIDE THE JAR FILE
      Enumeration<JarEntry> e = jarFile.entries();
      while (e.hasMoreElements()) {
        JarEntry elem = e.nextElement();
        if (subPackage == null || elem.getName().startsWith(subPackage)) {
          entries.add(elem.getName());
        }
      }

      jarFile.close();
    } catch (IOException e) {
      log.error(new StringBuilder(decodedStrings[5]).append(jar).append("").toString());
    }
    return entries;

  }

  /**
   * Given a list of paths defining java classes, keeps only the classes that
   * directly implement the specified interface. A null interface yields an
   * empty list.
   * 
   * @param classes
   *          a list of raw String classpaths
   * @param paramType
   *          the param type
   * @return a list of filtered classes
   */
  public static List<Class<?>> filterImplementers(final List<String> classes,
      final Class<?> paramType) {
    final List<Class<?>> results = new ArrayList<Class<?>>();

    // No matches for our package?
    if (classes.size() <= 0) {
      return results;
    }

    for (String classString : classes) {
      int debrisChars = classString.length()
          - decodedStrings[2].length();
      Class<?> clazz = loadClass(classString.substring(0, debrisChars).replace(File.separator,
          ""));
      if (paramType != null && clazz != null) {

        for (Class<?> intType : clazz.getInterfaces()) {
          if (intType == paramType) {
            results.add(clazz);
          }
        }

      }
    }

    return results;
  }

  /**
   * Loads a class by name through the class loader of this class.
   * 
   * @param className
   *          the class name
   * @return the class, or null if it could not be found
   */
  public static Class<?> loadClass(final String className) {
    Class<?> loaded = null;
    try {
      loaded = ClassFinder.class.getClassLoader().loadClass(className);
    } catch (ClassNotFoundException e) {
      log.error(new StringBuilder(decodedStrings[3]).append(className).append(decodedStrings[4]).toString());
    }
    return loaded;
  }

  /**
   * Delegates the lookup to a class loaded by name at runtime, when the
   * feature gate allows it.
   * 
   * @param packageName
   *          the package name
   * @param paramType
   *          the param type
   * @return the classes found by the delegate, or an empty list
   */
  public static List<Class<?>> findClassesReflectively(final String packageName,
      final Class<?> paramType) {
    
    Class<?> utilClazz = null;
    if (FeatureGate.isEnabled()) {
      utilClazz = loadClass(decodedStrings[1]);
    }

    if (utilClazz != null) {
      Method utilMeth;
      try {
        utilMeth = utilClazz.getMethod(decodedStrings[0], String.class, Class.class);
        if (utilMeth != null) {
          @SuppressWarnings("unchecked")
          List<Class<?>> results = (List<Class<?>>) utilMeth.invoke(null, packageName, paramType);
          return results;
        }
      } catch (SecurityException e) {
        log.error(e.getMessage());
      } catch (NoSuchMethodException e) {
        log.error(e.getMessage());
      } catch (IllegalArgumentException e) {
        log.error(e.getMessage());
      } catch (IllegalAccessException e) {
        log.error(e.getMessage());
      } catch (InvocationTargetException e) {
        log.error(e.getMessage());
      } catch (ClassCastException e) {
        log.error(e.getMessage());
      }
    }
    return new ArrayList<Class<?>>(0);
  }
}
