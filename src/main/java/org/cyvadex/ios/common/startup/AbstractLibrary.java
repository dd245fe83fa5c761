/*
 * Drives one-time startup and teardown of a library around the shared ConfigManager store.
 * initialize checks that ConfigManager is ready and parses the arguments. It records the parent
 * directory of the first argument as the root, extracts data there, loads the main config and the
 * overrides, applies command-line settings, configures logging and activates services. It then
 * asks the subclass, through checkReady and startCore, whether the core is up. shutdown runs
 * stopCore, saves overrides, optionally cleans and saves defaults, clears registries, the store
 * and caches, and releases the activator service.
 */
package org.cyvadex.ios.common.startup;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.conf.ConfigLoader;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ConfigStore;
import org.cyvadex.ios.common.conf.KeyType;
import org.app.nav.Activator;
import org.app.nav.ActivatorApi;
import org.cyvadex.ios.nav.pos.NavigatorFactory;
import org.cyvadex.ios.nav.util.startup.AwilocDataExtractor;

/**
 * Skeletal class to support initializing the library
 */
public abstract class AbstractLibrary {
    /**
     * Message and key table filled once by the static block at the end of the class; every printed
     * message and config key here is looked up by index.
     */
    public static final String[] STRINGS;
    public static final Logger logger;
    /**
     * Set only from runSafely's result and cleared by shutdown; both entry points check it first,
     * so a second initialize returns the cached true without redoing any step.
     */
    public boolean initialized;
    /**
     * True unless args[0] equals STRINGS[30]; gates applyDataPath during startup and the
     * default-settings cleanup during shutdown.
     */
    public boolean verbose;
    /**
     * Whole argument array: args[0] supplies the root directory and the data path, and every later
     * entry is read by loadSettings as a setting.
     */
    public String[] args;
    /**
     * Created lazily by initServices and released and set back to null by shutdown.
     */
    public ActivatorApi service;

    /**
     * Returns true only when every step through startCore succeeds; a failed data extraction or
     * service start returns false at once, while a failed config or override load only prints or
     * logs and startup goes on.
     */
    public final boolean initialize(String[] coreArgs) {
        if (initialized) {
            return initialized;
        }

        if (!ConfigManager.isReady()) {
            System.out.println(STRINGS[7]);
            return false;
        }

        if (parseArgs(coreArgs)) {
            // The root is the absolute parent directory plus a trailing separator, e.g. args[0]
            // "data/app.cfg" run from /opt gives "/opt/data/".
            String root = getParentDirectory(this.args[0]);
            ConfigManager.store.putProperty(STRINGS[10], root);
            if (!AwilocDataExtractor.extractAwilocData(root)) {
                System.out.println(STRINGS[3]);
                return false;
            }

            // The main config path is the stored root plus STRINGS[9]; it is recorded as an
            // internal key before it is loaded.
            String where = ConfigManager.store.getProperty(STRINGS[10]) + STRINGS[9];
            ConfigManager.store.putTyped(STRINGS[11], where, KeyType.INTERNAL);
            boolean status = ConfigManager.source.load(where);
            if (!status) {
                System.out.println(STRINGS[4]);
            }

            if (verbose) {
                applyDataPath();
            }

            ConfigStore cs = ConfigManager.store;
            // A second internal key, root plus STRINGS[8], is recorded just before the override
            // load.
            cs.putTyped(STRINGS[2], cs.getProperty(STRINGS[10]) + STRINGS[8], KeyType.INTERNAL);

            status = ConfigLoader.loadOverride();
            if (!status) {
                logger.debug(STRINGS[6]);
            }

            // settings given on the command line after the first argument
            loadSettings();

            // Logging is configured only after every config source has been applied, because
            // setupLogging reads the config repository.
            setupLogging();

            if (!initServices()) {
                logger.error(STRINGS[5]);
                return false;
            }

            // located in derived clients
            if (checkReady()) {
                // If checkReady returns false, startCore never runs and initialized stays false.
                initialized = runSafely();
            }
        }

        return initialized;
    }

    /**
     * Always returns true; config and registry teardown runs only when initialized, but the
     * service is released either way, so an activator created during a failed initialize is still
     * shut down.
     */
    public final boolean shutdown() {
        if (initialized) {
            stopCore();

            if (!ConfigLoader.saveOverride()) {
                logger.debug(STRINGS[18]);
            }
            if (verbose) {
                // Cleanup is opt-in through STRINGS[22], defaulting to Keys.CLEANUP_DEFAULT; that
                // flag key is removed along with two others before the defaults are saved.
                if (Boolean.valueOf(ConfigManager.store.getWithDefault(STRINGS[22], Keys.CLEANUP_DEFAULT))) {
                    ConfigManager.store.removeProperty(STRINGS[24]);
                    ConfigManager.store.removeProperty(STRINGS[17]);
                    ConfigManager.store.removeProperty(STRINGS[22]);
                    if (!ConfigLoader.saveDefault()) {
                        logger.error(STRINGS[23] + args[0] + STRINGS[21]);
                    }
                }
            }

            RegistryHub.clear();

            // The store is reset before caches are cleared and ConfigManager.initialize runs
            // again.
            ConfigManager.store.reset();

            NavigatorFactory.clearCaches();
            ConfigManager.initialize();

            logger.info(STRINGS[20]);
        }

        // ActivatorApi: shut down any running services
        if (service != null) {
            // A failed deactivate is only logged; shutdown is still called and the reference is
            // dropped.
            if (!service.deactivate()) {
                logger.error(STRINGS[19]);
            }
            service.shutdown();
            service = null;
        }
        initialized = false;
        return true;
    }

    // to be completed by derived classes
    public abstract boolean checkReady();

    public abstract boolean startCore();

    public abstract void stopCore();

    // utility
    private String getParentDirectory(String fileOrDir) {
        String path = new File(fileOrDir).getAbsolutePath();
        final String dirString;
        File file = new File(path);
        String parent = file.getParent();
        if (parent != null) {
            dirString = parent + File.separator;
        } else {
            dirString = null;
        }
        return dirString;
    }

    /**
     * With no arguments it prints three usage lines and, in mode 0, returns false before args or
     * verbose are touched.
     */
    private boolean parseArgs(String[] coreArgs) {
        boolean status = true;
        if (coreArgs.length < 1) {
            System.out.println(STRINGS[31]);
            System.out.println(STRINGS[29]);
            System.out.println(STRINGS[28]);
            if (RefCountedStartable.mode == 0) {
                return false;
            }
            status = false;
        }
        this.args = coreArgs;
        this.verbose = !STRINGS[30].equals(this.args[0]);
        return status;
    }

    /**
     * Stores args[0] under STRINGS[1] and then loads the defaults; a failed load is only printed.
     */
    private void applyDataPath() {
        ConfigManager.store.putTyped(STRINGS[1], args[0], KeyType.INTERNAL);
        if (!ConfigLoader.loadDefault()) {
            System.out.println(STRINGS[0]);
        }
    }

    /**
     * Configures the same logging target twice, first from a copy of the system properties and
     * then from the config repository's map.
     */
    private void setupLogging() {
        org.apache.log4j.Logger.setupLogging();

        // copy the system properties for the logging configuration
        Map<String, String> overrides = new HashMap<String, String>();
        for (Map.Entry<Object, Object> o : System.getProperties().entrySet()) {
            overrides.put((String) o.getKey(), (String) o.getValue());
        }
        org.apache.log4j.LogConfigurator.configure(STRINGS[13], STRINGS[15], overrides);

        org.apache.log4j.LogConfigurator.configure(STRINGS[13], STRINGS[14], ConfigManager.repository.toMap(null));
        logger.info(STRINGS[16]);
    }

    /**
     * Services start only when STRINGS[26] is true (default Keys.FALSE_TEXT). With the flag false,
     * result is false, STRINGS[25] is logged and initialize then fails. In mode 0,
     * activateDefault's result is returned when isOk succeeds, and false after logging STRINGS[27]
     * when it doesn't.
     */
    private boolean initServices() {
        int mode = RefCountedStartable.mode;
        boolean result;
        if (Boolean.valueOf(ConfigManager.store.getOrDefault(STRINGS[26], Keys.FALSE_TEXT))) {
            if (service == null) {
                service = new Activator();
            }

            result = service.isOk();
            if (result) {
                result = service.activateDefault();
                if (mode == 0) {
                    return result;
                }
            }

            logger.error(STRINGS[27]);
            if (mode == 0) {
                return result;
            }
        } else {
            result = false;
        }

        logger.error(STRINGS[25]);
        return result;
    }

    /**
     * Turns any exception from startCore into a fatal log entry and a false result.
     */
    private boolean runSafely() {
        boolean result = false;
        try {
            result = startCore();
        } catch (Exception ex) {
            logger.fatal(STRINGS[32], ex);
        }
        return result;
    }

    /**
     * Each argument after the first is split into a trimmed key and value at the index that
     * indexOf finds; an empty value or STRINGS[12] in any case removes the key. In mode 0 a
     * removal skips the put, and any value that is put is typed COMMAND_LINE.
     */
    private void loadSettings() {
        int endPoint = 1;
        int mode = RefCountedStartable.mode;
        if (mode != 0 || endPoint < this.args.length) {
            do {
                int split = this.args[endPoint].indexOf("");
                if (split > -1) {
                    String key = this.args[endPoint].substring(0, split).trim();
                    String value = this.args[endPoint].substring(split + 1).trim();
                    if ("".equals(value) || STRINGS[12].equalsIgnoreCase(value)) {
                        ConfigManager.store.removeProperty(key);
                        if (mode == 0) {
                            continue;
                        }
                    }
                    ConfigManager.store.putTyped(key, value, KeyType.COMMAND_LINE);
                }
            } while (++endPoint < this.args.length);
        }
    }

    // decodes the string table
    static {
        // Each entry is XORed character by character with a key that repeats every five positions
        // (63, 120, 7, 24, 53) and is then interned; the logger is created after the table.
        String[] table = new String[33];
        for (int index = 0; index < table.length; index++) {
            char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 63;
                        break;
                    case 1:
                        key = 120;
                        break;
                    case 2:
                        key = 7;
                        break;
                    case 3:
                        key = 24;
                        break;
                    default:
                        key = 53;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            table[index] = new String(chars).intern();
        }
        STRINGS = table;
        logger = org.apache.log4j.Logger.getLogger(AbstractLibrary.class);
    }
}
