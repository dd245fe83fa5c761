package org.apache.log4j;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Log4j-compatible logger that prints to the standard output stream and is configured through the application's
 * configuration store.
 */
public final class Logger {

	/**
	 * Text table used for level labels, separators and configuration keys.
	 */
	public static final String[] strings;

	static {
		String encoded = "";
		final String[] s = new String[0x20];

		int p = -1;
		int index = 0;
		decode: while (true) {
			final char[] chars = encoded.toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				chars[pos] = (char) (chars[pos] ^ new int[] { 11, 101, 69, 48, 58 }[pos % 5]);
			}
			switch (p) {
				case 0:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 1;
					break;

				case 1:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 2;
					break;

				case 2:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 3;
					break;

				case 3:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 4;
					break;

				case 4:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 5;
					break;

				case 5:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 6;
					break;

				case 6:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 7;
					break;

				case 7:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 8;
					break;

				case 8:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 9;
					break;

				case 9:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 10;
					break;

				case 10:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 11;
					break;
				case 11:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 12;
					break;

				case 12:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 13;
					break;

				case 13:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 14;
					break;

				case 14:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 15;
					break;

				case 15:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 16;
					break;

				case 16:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 17;
					break;

				case 17:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 18;
					break;

				case 18:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 19;
					break;

				case 19:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 20;
					break;

				case 20:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 21;
					break;

				case 21:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 22;
					break;

				case 22:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 23;
					break;

				case 23:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 24;
					break;

				case 24:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 25;
					break;

				case 25:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 26;
					break;

				case 26:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 27;
					break;

				case 27:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 28;
					break;

				case 28:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 29;
					break;

				case 29:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 30;
					break;

				case 30:
					s[index++] = new String(chars).intern();
					break decode;

				default:
					s[index++] = new String(chars).intern();
					encoded = "";
					p = 0;
					break;
			}

		}
		strings = s;
	}

	/**
	 * Name of this logger instance.
	 */
	public final String name;

	/**
	 * The global log level, by default 6 (trace).
	 */
	public static int level = 6;

	/**
	 * A global flag that tells whether anything should be printed at all.
	 */
	public static boolean enabled;

	/**
	 * Map of loggers by name.
	 */
	public static final Map<String, Logger> loggers = new HashMap<String, Logger>();

	/**
	 * Flag that tells whether logging setup has finished and hence logging can be used.
	 */
	public static boolean ready;

	/**
	 * Registers the logging options with the configuration store.
	 */
	public static void registerConfigurables() {
		ConfigManager.store.updateChecked(strings[7], Keys.TRUE_TEXT, new ShowThreadHandler());
		ConfigManager.store.updateChecked(strings[10], Keys.TRUE_TEXT, new ShowNameHandler());
		ConfigManager.store.updateChecked(strings[16], Keys.ALIAS_T, new EnabledHandler());
		ConfigManager.store.updateChecked(strings[14], Keys.FALSE_TEXT, new ShowDateHandler());
		ConfigManager.store.updateChecked(strings[8], Keys.FALSE_TEXT, new ShowMillisHandler());
		ConfigManager.store.updateChecked(strings[9], Keys.FALSE_TEXT, new ShowSecondsHandler());
		ConfigManager.store.updateChecked(strings[15], Keys.FALSE_TEXT, new ShowMemoryHandler());
		ConfigManager.store.updateChecked(strings[13], Keys.TRUE_TEXT, new ShowLevelHandler());
		ConfigManager.store.updateChecked(strings[12], strings[11], new LevelHandler());
	}

	/**
	 * Counter of setups made while a service instance exists; while it is zero, a discarded stream is not replaced by
	 * a log file.
	 */
	public static int setups = 0;

	/**
	 * Redirects the OUT and ERR streams as configured, then registers the logging options.
	 */
	public static void setupLogging() {
		final int c = Logger.setups;
		final boolean unique = Boolean.valueOf(ConfigManager.store.getWithDefault(strings[17], Keys.FALSE_TEXT));
		// start time, used for elapsed times and as the unique file suffix
		Logger.startTime = System.currentTimeMillis();
		String
				outPath =
						ConfigManager.store.getWithDefault(strings[20], strings[19]),
				errPath = ConfigManager.store.getWithDefault(strings[22], strings[27]);

		/*
		 * Add uniquifier if needed.
		 */
		if (unique) {
			final String marker = strings[26];
			final String unicode = Long.valueOf(Logger.startTime).toString() + marker;

			outPath = outPath.replace(marker, unicode);
			errPath = errPath.replace(marker, unicode);
		}

		/*
		 * Reset OUT stream as desired.
		 */
		outStream: {
			if (Boolean.valueOf(ConfigManager.store.getOrDefault(strings[23], Keys.ALIAS_Q))) {
				System.setOut(org.cyvadex.ios.common.NullPrintStream.getInstance());

				if (0 == c) {
					// keep the discarded stream while no setup has been counted
					break outStream;
				}
			}
			if (!strings[28].equals(outPath)) {
				try {
					System.setOut(new PrintStream(new FileOutputStream(ConfigManager.store.getProperty(strings[25])
							+ outPath)));
				}
				catch (final FileNotFoundException ffnf) {
					System.out.println(strings[18]);
				}
			}
		}

		/*
		 * Reset ERR stream as desired.
		 */
		errStream: {
			if (Boolean.valueOf(ConfigManager.store.getOrDefault(strings[24], Keys.ALIAS_R))) {
				System.setErr(org.cyvadex.ios.common.NullPrintStream.getInstance());

				if (0 == c) {
					// keep the discarded stream while no setup has been counted
					break errStream;
				}
			}
			if (!strings[28].equals(errPath)) {
				try {
					System.setErr(new PrintStream(new FileOutputStream(ConfigManager.store.getProperty(strings[25])
							+ errPath)));
				}
				catch (final FileNotFoundException ffnf) {
					System.out.println(strings[21]);
				}
			}
		}
		Logger.registerConfigurables();
		Logger.ready = true;

		if (0 == AbstractService.instanceCount) return;

		Logger.setups = c + 1;
	}

	/**
	 * Show displayed thread name
	 */
	public static boolean showThread = false;

	/**
	 * Show name of logger
	 */
	public static boolean showName = false;

	/**
	 * Show elapsed millis
	 */
	public static boolean showMillis = false;

	/**
	 * Show elapsed seconds
	 */
	public static boolean showSeconds = false;

	/**
	 * Show total, used and free memory
	 */
	public static boolean showMemory = false;

	/**
	 * Time at which logging was set up
	 */
	public static long startTime;

	/**
	 * Show date
	 */
	public static boolean showDate = false;

	/**
	 * Show level logged
	 */
	public static boolean showLevel = false;

	public Logger(final String name) {
		this.name = name;
	}

	/** Sets whether the thread name is shown. */
	public static void setShowThread(final boolean value) {
		Logger.showThread = value;
	}

	/** Sets whether the logger name is shown. */
	public static void setShowName(final boolean value) {
		Logger.showName = value;
	}

	/** Sets whether anything is printed at all. */
	public static void setEnabled(final boolean value) {
		Logger.enabled = value;
	}

	/** Sets whether the date is shown. */
	public static void setShowDate(final boolean value) {
		Logger.showDate = value;
	}

	/** Sets whether the elapsed millis are shown. */
	public static void setShowMillis(final boolean value) {
		Logger.showMillis = value;
	}

	/** Sets whether the elapsed seconds are shown. */
	public static void setShowSeconds(final boolean value) {
		Logger.showSeconds = value;
	}

	/** Sets whether the memory figures are shown. */
	public static void setShowMemory(final boolean value) {
		Logger.showMemory = value;
	}

	/** Sets whether the level is shown. */
	public static void setShowLevel(final boolean value) {
		Logger.showLevel = value;
	}

	/** Sets the global log level. */
	public static void setLevel(final int value) {
		Logger.level = value;
	}

	public static Logger getLogger(final Class<?> clazz) {
		return Logger.getLogger(clazz.getName());
	}

	public static Logger getLogger(final String name) {
		Logger logger = Logger.loggers.get(name);

		if (null == logger) {
			logger = new Logger(name);
			Logger.loggers.put(name, logger);
		}

		return logger;
	}

	/**
	 * Generic printout method used to perform any logging action in the system.
	 * 
	 * @param traceString The level text.
	 * @param o The passed message.
	 * @param t The accompanying Throwable, or null if there is none.
	 */
	private void printout(final String traceString, final Object o, final Throwable t) {
		if (Logger.enabled & Logger.ready) {

			if (Logger.showDate) {
				System.out.print("");
				System.out.print(new Date());
				System.out.print(strings[4]);
			}
			if (Logger.showMillis) {
				System.out.print("");
				System.out.print(System.currentTimeMillis() - Logger.startTime + strings[3]);
				System.out.print(strings[4]);
			}
			if (Logger.showSeconds) {
				System.out.print("");
				System.out.print((System.currentTimeMillis() - Logger.startTime) / 1000 + strings[5]);
				System.out.print(strings[4]);
			}
			if (Logger.showMemory) {
				System.out.print("");
				System.out.print(Runtime.getRuntime().totalMemory() / 1024 + strings[2]);
				System.out.print((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 + strings[2]);
				System.out.print(Runtime.getRuntime().freeMemory() / 1024 + "");
				System.out.print(strings[4]);
			}
			if (Logger.showThread) {
				System.out.print("");
				System.out.print(Thread.currentThread().getName());
				System.out.print(strings[4]);
			}
			if (Logger.showLevel) {
				System.out.print(traceString);
			}
			if (Logger.showName) {
				System.out.print(" ");
				System.out.print(this.name);
				System.out.print(strings[1]);
			}

			System.out.print(o);

			if (null != t) {
				System.out.print("\n");
				System.out.print(t.getMessage());
				System.out.print("\n");
				t.printStackTrace(System.out);
			}

			System.out.println("");
		}
	}

	/**
	 * Logs a message with the ERROR log level.
	 * 
	 * @param message Message to log
	 */
	public void error(final Object message) {
		if (Logger.level >= 2) {
			this.printout(strings[11], message, null);
		}
	}

	/**
	 * Logs an error with the ERROR log level.
	 * 
	 * @param message Message to log
	 * @param t Throwable associated with log message (if any)
	 */
	public void error(final Object message, final Throwable t) {
		if (Logger.level >= 2) {
			this.printout(strings[11], message, t);
		}
	}

	/**
	 * Logs a message with the FATAL log level.
	 * 
	 * @param message Message to log
	 */
	public void fatal(final Object message) {
		if (Logger.level >= 1) {
			this.printout(strings[30], message, null);
		}
	}

	/**
	 * Logs an error with the FATAL log level.
	 * 
	 * @param message Message to log
	 * @param t Throwable associated with log message (if any)
	 */
	public void fatal(final Object message, final Throwable t) {
		if (Logger.level >= 1) {
			this.printout(strings[30], message, t);
		}
	}

	/**
	 * Logs a message with the INFO log level.
	 * 
	 * @param message Message to log
	 */
	public void info(final Object message) {
		if (Logger.level >= 4) {
			this.printout(strings[0], message, null);
		}
	}

	/**
	 * Logs an error with the INFO log level.
	 * 
	 * @param message Message to log
	 * @param t Throwable associated with log message (if any)
	 */
	public void info(final Object message, final Throwable t) {
		if (Logger.level >= 4) {
			this.printout(strings[0], message, t);
		}
	}

	/**
	 * Logs a message with the WARN log level.
	 * 
	 * @param message Message to log
	 */
	public void warn(final Object message) {
		if (Logger.level >= 3) {
			this.printout(strings[29], message, null);
		}
	}

	/**
	 * Logs an error with the WARN log level.
	 * 
	 * @param message Message to log
	 * @param t Throwable associated with log message (if any)
	 */
	public void warn(final Object message, final Throwable t) {
		if (Logger.level >= 3) {
			this.printout(strings[29], message, t);
		}
	}

	/**
	 * Logs a message with the DEBUG log level.
	 * 
	 * @param message Message to log
	 */
	public void debug(final Object message) {
		if (Logger.level >= 5) {
			this.printout(strings[31], message, null);
		}
	}

	/**
	 * Logs an error with the DEBUG log level.
	 * 
	 * @param message Message to log
	 * @param t Throwable associated with log message (if any)
	 */
	public void debug(final Object message, final Throwable t) {
		if (Logger.level >= 5) {
			this.printout(strings[31], message, t);
		}
	}

	/**
	 * Logs a message with the TRACE log level.
	 * 
	 * @param message Message to log
	 */
	public void trace(final Object message) {
		if (Logger.level >= 6) {
			this.printout(strings[6], message, null);
		}
	}

	/**
	 * Logs an error with the TRACE log level.
	 * 
	 * @param message Message to log
	 * @param t Throwable associated with log message (if any)
	 */
	public void trace(final Object message, final Throwable t) {
		if (Logger.level >= 6) {
			this.printout(strings[6], message, t);
		}
	}

	/**
	 * Tells whether this Logger logs at TRACE level.
	 * 
	 * @return Boolean returned as above (then TRACE level can be used without problems).
	 */
	public boolean isTraceEnabled() {
		return Logger.enabled && Logger.level >= 6;
	}

	/**
	 * Tells whether this Logger logs at DEBUG level.
	 * 
	 * @return Boolean returned as above (then DEBUG level can be used without problems).
	 */
	public boolean isDebugEnabled() {
		return Logger.enabled && Logger.level >= 5;
	}

	/**
	 * Tells whether this Logger logs at INFO level.
	 * 
	 * @return Boolean returned as above (then INFO level can be used without problems).
	 */
	public boolean isInfoEnabled() {
		return Logger.enabled && Logger.level >= 4;
	}

	/**
	 * Tells whether this Logger logs at WARN level.
	 * 
	 * @return Boolean returned as above (then WARN level can be used without problems).
	 */
	public boolean isWarnEnabled() {
		return Logger.enabled && Logger.level >= 3;
	}
}
