/*
 * Holds the settings of one WiFi device and keeps them in step with the shared ConfigManager
 * store. attachDevice stores the device and registers one checker object per store key, each built
 * around this instance and recorded in listeners. It then reads the poll interval and active flag
 * and hands the weights to the device. Parsing helpers turn token lists of hex ids into long
 * arrays and fill idFilter as a set of accepted ids, and static wrappers expose them and several
 * fields to the handler classes. release unregisters every recorded checker, writes offset back
 * and drops the device, so it belongs after attachDevice.
 */
package org.cyvadex.ios.common.dev;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.cyvadex.ios.nav.dev.MacAddressUtil;
import org.cyvadex.ios.nav.dev.wlan.WiFiDevice;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.KeyType;
import org.cyvadex.ios.common.conf.ValueChecker;

public class WiFiDeviceConfiguration extends DeviceConfiguration
{
   /**
    * Set by attachDevice and set to null by release; applySetting dereferences it, so that path
    * must only run while a device is attached.
    */
   public WiFiDevice device;


   /**
    * Records each store key with the checker registered for it, so release can remove exactly
    * those; dataSyncHandler is stored under two keys.
    */
   public final Map<String, ValueChecker> listeners = new HashMap<String, ValueChecker>();

   public String ssid = "";
   public boolean enabled;
   public boolean active;
   public float[] weights;
   public long[] queuedIds;

   /**
    * Default of -100 is kept unless another class writes the public field, since no setter here
    * changes it.
    */
   public float minSignal = -100;
   public float scale;

   public int retryCount = 3;
   public int pollInterval;

   public String[] names;
   public long[] cachedIds;
   /**
    * Used as a set: each key maps to itself. A null map means no filtering, so parseFilteredIds
    * then accepts every id.
    */
   public Map<Long, Long> idFilter;

   public double offset;
   public double timeout;

   public boolean ready;

   public boolean changed;

   public boolean scanning;

   public long timestamp;

   /**
    * Filled by the static block; every setting key and log text is picked by index, so the index
    * in each call is what ties it to a particular setting.
    */
   public final static String strings[] = new String[27];
   public final static Logger logger = Logger.getLogger(WiFiDeviceConfiguration.class);

   public WiFiDeviceConfiguration()
   {
      super(DeviceType.WIFI);

   }

   /**
    * After either branch runs, an enabled flag overwrites the device SSID with strings[4], even
    * for keys matching neither branch. The return value is the ssid field, unless it matches
    * strings[4] ignoring case, in which case the store value under strings[2] is returned instead;
    * this method never writes ssid itself.
    */
   private String applySetting(String key, String value)
   {
      if (strings[5].equalsIgnoreCase(key))
      {
         enabled = strings[7].equalsIgnoreCase(value);
      } else if (strings[6].equalsIgnoreCase(key))
      {
         device.setSsid(value);
      }
      if (enabled)
         device.setSsid(strings[4]);
      if (strings[4].equalsIgnoreCase(ssid))
         return ConfigManager.store.getProperty(strings[2]);
      return ssid;
   }

   public synchronized void setWeights(float[] weights)
   {
      this.weights = weights;
   }

   public synchronized void setQueuedIds(long[] queuedIds)
   {
      this.queuedIds = queuedIds;
   }

   /**
    * Makes two passes over the tokens: the first counts hex ids that pass idFilter to size the
    * array, and the second fills it. If the first pass hits a non-hex token it logs and stops
    * counting, so for tokens 0A, ZZ, 0B with no filter the array has length 1 and holds 10.
    */
   private long[] parseFilteredIds(String key, String values)
   {
      long[] result = null;
      int attachedCount = 0;
      StringTokenizer tokenizer = new StringTokenizer(values, strings[23]);
      try
      {
         while (tokenizer.hasMoreTokens())
         {
            long id = Long.parseLong(tokenizer.nextToken().trim(), 16);
            // The long is autoboxed to Long here, so it matches the Long keys put in by parseIds
            // and readIdsFile.
            if (null == idFilter || idFilter.containsKey(id))
               ++attachedCount;
         }
      } catch (NumberFormatException e)
      {
         logger.warn(e.toString());
      }
      result = new long[attachedCount];

      if (logger.isDebugEnabled())
         logger.debug(strings[26] + result.length);

      attachedCount = 0;
      tokenizer = new StringTokenizer(values, strings[23]);
      // Ends on the filled count rather than hasMoreTokens, so tokens after the last accepted id
      // are never parsed.
      while (attachedCount < result.length)
      {
         long id = Long.parseLong(tokenizer.nextToken().trim(), 16);
         if (null == idFilter || idFilter.containsKey(new Long(id)))
         {
            result[attachedCount] = id;
            if (logger.isDebugEnabled())
               logger.debug(strings[0] + attachedCount + strings[3]
                     + MacAddressUtil.formatMac(result[attachedCount]));
            attachedCount++;
         }
      }

      return result;
   }

   /**
    * countTokens runs before any token is consumed, so the array fits exactly; an input with no
    * tokens gives a zero-length array.
    */
   private String[] parseNames(String values)
   {
      String[] result = null;
      StringTokenizer tokenizer = new StringTokenizer(values, strings[23]);
      result = new String[tokenizer.countTokens()];

      if (logger.isDebugEnabled())
         logger.debug(strings[21] + result.length);

      int i = 0;
      while (tokenizer.hasMoreTokens())
      {
         result[i] = tokenizer.nextToken().trim();
         if (logger.isDebugEnabled())
            logger.debug(strings[0] + i + strings[22] + result[i]);
         ++i;
      }

      return result;
   }

   /**
    * Chooses by the whole value: a match on strings[4] clears idFilter and returns null, a match
    * on strings[24] loads ids from a file, and anything else is parsed token by token as hex. In
    * the last case ids are only added to idFilter, so ids from earlier calls stay accepted. A
    * non-hex token throws NumberFormatException out of the method and leaves idFilter partly
    * filled.
    */
   private long[] parseIds(String values)
   {
      long[] result = null;
      StringTokenizer tokenizer = new StringTokenizer(values, strings[23]);

      if (strings[4].equalsIgnoreCase(values))
      {
         idFilter = null;
         result = null;
      } else if (strings[24].equalsIgnoreCase(values))
      {
         result = readIdsFile(values);
      } else
      {
         result = new long[tokenizer.countTokens()];

         if (logger.isDebugEnabled())
            logger.debug(strings[25] + result.length);

         int i = 0;
         while (tokenizer.hasMoreTokens())
         {
            long macId = Long.parseLong(tokenizer.nextToken().trim(), 16);
            if (null == idFilter)
               idFilter = new HashMap<Long, Long>();
            idFilter.put(macId, macId);
            result[i] = macId;
            if (logger.isDebugEnabled())
               logger.debug(strings[0] + i + strings[3] + MacAddressUtil.formatMac(result[i]));
            ++i;
         }
      }

      return result;
   }

   /**
    * The path is the store value under strings[1] followed by values. Each line must be a bare hex
    * id, or NumberFormatException propagates. An IOException makes the method return null.
    */
   private long[] readIdsFile(String values)
   {
      String line;
      StringBuffer contents = new StringBuffer();

      try
      {
         BufferedReader input = new BufferedReader(new FileReader(ConfigManager.store
               .getProperty(strings[1])
               + values));
         while ((line = input.readLine()) != null)
         {
            contents.append(line);
            contents.append("");

            long currentId = Long.parseLong(line, 16);
            if (null == idFilter)
               idFilter = new HashMap<Long, Long>();
            idFilter.put(currentId, currentId);
         }

         input.close();
         // Reaching here with a null filter means the file had no lines and no earlier call had
         // built a filter.
         if (null == idFilter)
            return null;

         // Writing the read text back under strings[2] sets changed, which other classes can see
         // through isChanged.
         if (0 != contents.length())
         {
            contents.deleteCharAt(contents.length() - 1);
            changed = true;

            ConfigManager.store.putProperty(strings[2], contents.toString());
         }

         // Built from every key in idFilter, so ids from earlier calls are included and the order
         // follows HashMap iteration, not file order. Debug numbering starts at 1 because i is
         // incremented before logging.
         long[] result = new long[idFilter.size()];
         Iterator<Long> itr = idFilter.keySet().iterator();
         int i = 0;
         while (itr.hasNext())
         {
            long current = itr.next();
            result[i++] = current;
            if (logger.isDebugEnabled())
               logger.debug(strings[0] + i + strings[3] + MacAddressUtil.formatMac(current));
         }

         return result;
      } catch (IOException e)
      {

      }

      return null;
   }

   private void registerListeners()
   {

      // Runs before any checker is registered, so a non-numeric stored value throws here and
      // nothing gets registered.
      timeout = Double.parseDouble(ConfigManager.store.getOrDefault(strings[14], ""));

      ValueSettingHandler subHandler = new ValueSettingHandler(this);

      // The value handler is switched on only around its own registration and off again
      // afterwards.
      ValueSettingHandler.setEnabled(subHandler, true);
      ConfigManager.store.putChecked(strings[13], strings[18], subHandler);
      listeners.put(strings[13], subHandler);
      ValueSettingHandler.setEnabled(subHandler, false);

      ScaleSettingHandler scaleHandler = new ScaleSettingHandler(this);

      ConfigManager.store.putChecked(strings[14], "", scaleHandler);
      listeners.put(strings[14], scaleHandler);

      // The debug checker is registered only when strings[12] is true. During registration its
      // enabled flag is the inverse of strings[10], and it is cleared afterwards; putValidated
      // types the key as a double.
      if (Boolean.valueOf(ConfigManager.store.getOrDefault(strings[12], Keys.FALSE_TEXT)))
      {
         DebugSettingHandler debugValHandler = new DebugSettingHandler(this);

         DebugSettingHandler.setEnabled(debugValHandler, !Boolean.valueOf(ConfigManager.store
               .getOrDefault(strings[10], Keys.FALSE_TEXT)));
         ConfigManager.store.putValidated(strings[16], "", KeyType.DOUBLE, debugValHandler);
         listeners.put(strings[16], debugValHandler);
         DebugSettingHandler.setEnabled(debugValHandler, false);
      }

      SyncHandler syncHandler = new SyncHandler(this);
      ConfigManager.store.putChecked(strings[2], strings[4], syncHandler);
      listeners.put(strings[2], syncHandler);
      DataSyncHandler dataSyncHandler = new DataSyncHandler(this);
      ConfigManager.store.putChecked(strings[6], strings[4], dataSyncHandler);
      listeners.put(strings[6], dataSyncHandler);
      // The same DataSyncHandler serves strings[6] and strings[5]; this second key uses
      // updateChecked rather than putChecked.
      ConfigManager.store.updateChecked(strings[5], "", dataSyncHandler);
      listeners.put(strings[5], dataSyncHandler);

      FlagHandler activeHandler = new FlagHandler(this);
      ConfigManager.store.putChecked(strings[19], Keys.TRUE_TEXT, activeHandler);
      listeners.put(strings[19], activeHandler);

      PollIntervalHandler pollHandler = new PollIntervalHandler(this);
      // Default of 150 matches the fallback attachDevice uses when it reads this key.
      ConfigManager.store.putChecked(strings[11], Integer.toString(150), pollHandler);
      listeners.put(strings[11], pollHandler);

      RetryCountHandler retryHandler = new RetryCountHandler(this);
      // Default of 3 matches the retryCount field initializer.
      ConfigManager.store.putChecked(strings[9], Integer.toString(3), retryHandler);
      listeners.put(strings[9], retryHandler);

      ListSettingHandler filterHandler = new ListSettingHandler(this);
      ConfigManager.store.putChecked(strings[8], "", filterHandler);
      listeners.put(strings[8], filterHandler);

      BooleanSettingHandler scanHandler = new BooleanSettingHandler(this);
      ConfigManager.store.putChecked(strings[15], Keys.FALSE_TEXT, scanHandler);
      listeners.put(strings[15], scanHandler);

      LongSettingHandler queueHandler = new LongSettingHandler(this);
      ConfigManager.store.putChecked(strings[17], "", queueHandler);
      listeners.put(strings[17], queueHandler);
   }

   /**
    * Removes each recorded checker before clearing the map, so a second call finds nothing left to
    * remove. offset is then saved under strings[16], the key the debug checker types as a double.
    * device is nulled last, so applySetting fails after this.
    */
   public void release()
   {
      Iterator<String> itr = listeners.keySet().iterator();
      while (itr.hasNext())
      {
         String current = itr.next();
         ValueChecker curlistener = listeners.get(current);
         ConfigManager.store.removeListener(current, curlistener);
      }
      listeners.clear();

      ConfigManager.store.putTyped(strings[16], Double.toString(offset), KeyType.DOUBLE);
      device = null;
   }

   public static Logger getLogger()
   {
      return logger;
   }

   public synchronized float[] getWeights()
   {
      return weights;
   }

   /**
    * Static wrappers like this let other classes reach the private parsers and fields through an
    * instance they hold.
    */
   public static long[] parseFilteredIdsFor(WiFiDeviceConfiguration configuration, String key,
         String values)
   {
      return configuration.parseFilteredIds(key, values);
   }

   public static String[] parseNamesFor(WiFiDeviceConfiguration configuration, String values)
   {
      return configuration.parseNames(values);

   }

   public synchronized void setNames(String[] names)
   {
      this.names = names;
   }

   public synchronized String[] getNames()
   {
      return names;
   }

   /**
    * Unlike the instance setter, this static form writes the field without taking the instance
    * lock.
    */
   public static void setWeights(WiFiDeviceConfiguration configuration, float[] weights)
   {
      configuration.weights = weights;

   }

   public static long[] loadIds(WiFiDeviceConfiguration configuration, String value)
   {
      return configuration.parseIds(value);
   }

   public synchronized void setCachedIds(long[] cachedIds)
   {
      this.cachedIds = cachedIds;
   }

   public synchronized Map<Long, Long> getIdFilter()
   {
      return idFilter;
   }

   public synchronized long[] getCachedIds()
   {
      return cachedIds;
   }

   public static double getTimeout(WiFiDeviceConfiguration configuration)
   {
      return configuration.timeout;
   }

   public static double getOffset(WiFiDeviceConfiguration configuration)
   {
      return configuration.offset;
   }

   public static String handleSetting(WiFiDeviceConfiguration configuration, String firstKey,
         String secondKey)
   {
      return configuration.applySetting(firstKey, secondKey);
   }

   public static void setOffset(WiFiDeviceConfiguration configuration, double offset)
   {
      configuration.offset = offset;

   }

   public int getPollInterval()
   {
      return pollInterval;
   }

   public void setPollInterval(int pollInterval)
   {
      this.pollInterval = pollInterval;
   }

   public static int getPollInterval(WiFiDeviceConfiguration configuration)
   {
      return configuration.pollInterval;
   }

   public static WiFiDevice getDevice(WiFiDeviceConfiguration configuration)
   {
      return configuration.device;
   }

   public int getRetryCount()
   {
      return retryCount;
   }

   public float getMinSignal()
   {
      return minSignal;
   }

   public float getScale()
   {
      return scale;
   }

   public boolean isActive()
   {
      return active;
   }

   public void setRetryCount(int retryCount)
   {
      this.retryCount = retryCount;
   }

   public void setScanning(boolean scanning)
   {
      this.scanning = scanning;
   }

   public boolean isScanning()
   {
      return scanning;
   }

   public static boolean isChanged(WiFiDeviceConfiguration configuration)
   {
      return configuration.changed;
   }

   public static void setTimestamp(WiFiDeviceConfiguration configuration, long timestamp)
   {
      configuration.timestamp = timestamp;
   }

   public static void setChanged(WiFiDeviceConfiguration configuration, boolean changed)
   {
      configuration.changed = changed;
   }

   public static void setReady(WiFiDeviceConfiguration configuration, boolean ready)
   {
      configuration.ready = ready;
   }

   public synchronized void setSsid(String params)
   {
      ssid = params;
   }

   /**
    * device is set before registerListeners because the handlers are built around this instance.
    * The poll interval is read afterwards so it reflects the registered store value, and
    * Integer.parseInt throws on a non-numeric one. active is only ever set to true here, never
    * cleared.
    */
   public void attachDevice(WiFiDevice device)
   {
      this.device = device;

      registerListeners();

      pollInterval = Integer.parseInt(ConfigManager.store.getOrDefault(strings[11], Integer
            .toString(150)));
      setPollInterval(pollInterval);

      if (Boolean.valueOf(ConfigManager.store.getOrDefault(strings[20], Keys.FALSE_TEXT)))
      {
         active = true;
      }

      // weights stays null unless a setter ran before attachDevice, and that null is what the
      // device receives.
      this.device.setWeights(weights);
   }

   public void setActive(boolean active)
   {
      this.active = active;
   }

   static
   {
      // XOR-decodes each entry of the string table with a five-value repeating key
      for (int index = 0; index < strings.length; ++index)
      {
         String enc = "";
         char chars[] = enc.toCharArray();
         for (int pos = 0, length = chars.length; length > pos; ++pos)
         {
            int key;
            switch (pos % 5)
            {
               case 0:
                  key = 59;
                  break;
               case 1:
                  key = 103;
                  break;
               case 2:
                  key = 10;
                  break;
               case 3:
                  key = 72;
                  break;
               default:
                  key = 103;
            }
            chars[pos] ^= key;
         }
         // Interning makes equal entries share one String instance.
         strings[index] = new String(chars).intern();
      }
   }
}
