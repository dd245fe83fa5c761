/*
 * Implements a Linux Wi-Fi driver that gets its measurements by running configured shell commands
 * through StringUtils and parsing what they print. doInitialize reads the host name and the three
 * command templates from ConfigManager, so it must run before open, getAdapterInfos or getHandle.
 * open stores a device configuration in a slot and keeps the handle-to-name and name-to-command
 * maps. getPack then reads that command's output, splits it into ScanResult cells with
 * scanLinePattern, and filters them by the device's cached MACs and SSIDs. It turns them into a
 * MeasurementPack, sorted with repeated MACs merged, and restarts the command for the next read.
 */
package org.cyvadex.ios.nav.dev.wlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceConfiguration;
import org.cyvadex.ios.common.dev.WiFiDeviceConfiguration;
import org.cyvadex.ios.common.util.StringUtils;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.dev.MacAddressUtil;

public class WiFiDriverImplLinux extends WiFiDriverImpl {
  
  
  public static final String[] lookupStrings;
  
  public static final Logger log;
  public static final Pattern scanLinePattern;
  
  static {
    // Fills the 17 lookup entries in order, each by passing a char array through toCharArray and
    // then decryptString; the counter starts at 0, each case stores its entry and advances it, and
    // the default branch stores entry 16 and leaves the loop.
    String[] decoded = new String[17];
    String encoded = "";
    byte previous = -1;
    

    decode:
    while(true) {
      int current = previous + 1;
      String value = decryptString(toCharArray(encoded));
     
      switch(current) {
      case 0:		
    	  decoded[0] = value;
    	  encoded = "";
    	  previous = 0;
    	  break;
      case 1:
          decoded[1] = value;
          encoded = "";
          previous = 1;
          break;
      case 2:
          decoded[2] = value;
          encoded = "";
          previous = 2;
          break;
      case 3:
          decoded[3] = value;
          encoded = "";
          previous = 3;
          break;
      case 4:
          decoded[4] = value;
          encoded = "";
          previous = 4;
          break;
      case 5:
          decoded[5] = value;
          encoded = "";
          previous = 5;
          break;
      case 6:
          decoded[6] = value;
          encoded = "";
          previous = 6;
          break;
      case 7:
          decoded[7] = value;
          encoded = "";
          previous = 7;
          break;
      case 8:
          decoded[8] = value;
          encoded = "";
          previous = 8;
          break;
      case 9:
          decoded[9] = value;
          encoded = "";
          previous = 9;
          break;
      case 10:
          decoded[10] = value;
          encoded = "";
          previous = 10;
          break;
      case 11:
          decoded[11] = value;
          encoded = "";
          previous = 11;
          break;
      case 12:
          decoded[12] = value;
          encoded = "";
          previous = 12;
          break;
      case 13:
          decoded[13] = value;
          previous = 13;
          encoded = "";
          break;
      case 14:
          decoded[14] = value;
          previous = 14;
          encoded = "";
          break;
      case 15:
          decoded[15] = value;
          previous = 15;
          encoded = "";
          break;
      default:
          decoded[16] = value;
          break decode;
      }
    }
    lookupStrings = decoded;
    log = Logger.getLogger(WiFiDriverImplLinux.class);
    // Flag 32 is Pattern.DOTALL, so '.' in the pattern also matches line breaks and a single match
    // can span several lines of scan output.
    scanLinePattern = Pattern.compile(decryptString(toCharArray("")), 32);
  }
 
 
  /**
   * Host name from configuration, passed as the first format argument when open builds a device's
   * scan command.
   */
  public String hostName;
  /**
   * Holds the command whose output getAdapterInfos lists adapters from, not the output itself.
   */
  public String adapterListOutput;
  public String scanCommand;
  public String measureCommand;
  public DeviceAdapterInfo[] adapters;
  public int deviceCount;
  /**
   * Ten slots, matching the limit that open checks; a handle is the index of its slot here.
   */
  public final WiFiDeviceConfiguration[] devices = new WiFiDeviceConfiguration[10];
  /**
   * Maps each open handle to the device name given to open; close removes the entry.
   */
  public final Map<Long, String> handleNames = Collections.synchronizedMap(new HashMap());
  /**
   * Maps a device name to its formatted scan command, read back by parseScanOutput and restarted
   * by removeScanOutput.
   */
  public final Map<String, String> scanOutputs = Collections.synchronizedMap(new HashMap());
  
  private List<ScanResult> trimScanNames(WiFiDeviceConfiguration device, List<ScanResult> scanResult){
	  int index;
      // Only for active devices: each MAC string loses its last character, and the ScanResult
      // objects are changed in place, so the returned list is the same one passed in.
      if (device.isActive()) {
         index = 0;
      
         while(index < scanResult.size()) {
            String localName = scanResult.get(index).getMac();
            String edtName = localName.substring(0, localName.length() - 1);
            scanResult.get(index).setMac(edtName.concat(""));
            index++;
         }
      }
      return scanResult;
  }
  
  /**
   * Keeps, in scan order, each result whose parsed MAC equals any entry of macs; the break after a
   * match adds each result at most once, and an empty macs array gives an empty list.
   */
  private List<ScanResult> filterByMacs(long[] macs, List<ScanResult> scanResult) {
	  ArrayList filtered = new ArrayList();
	      int i = 0;
	      while(i < scanResult.size()) {
	    	  int macCount = macs.length;
	          int macIndex = 0; 
	          while(true) {
	        	  if(macIndex < macCount) {
		        	  if(macs[macIndex] == MacAddressUtil.parseMac(scanResult.get(i).getMac())) {
			        	  filtered.add(scanResult.get(i));
			        	  break;
		        	  }
	          	  }else {
	        		  break;
	        	  } 
		          macIndex++;         
	          }    
	          i++;
	      }
	         return filtered;
	}
  
  /**
   * Same as filterByMacs but matching SSID strings; each element of ssids must be non-null, since
   * equals is called on it.
   */
  private List<ScanResult> filterBySsids(String[] ssids, List<ScanResult> scanResult) {     
	   ArrayList filtered = new ArrayList();
	      
	   for(int i = 0 ; i < scanResult.size();i++){	   
	       int ssidCount = ssids.length;
	       
	 	  for(int ssidIndex = 0 ; ssidIndex < ssidCount; ssidIndex++) {
	 		  if(ssids[ssidIndex].equals(scanResult.get(i).getSsid())) {
	 			  filtered.add(scanResult.get(i));
	 			  break;
	 		  }
	 	  }
	   }
       return filtered;
  }
  
  // Bubble sort of copies of the three arrays, ordered by MAC
  private MeasurementPack sortByMac(long[] mac, float[] rssi, int[] channel) {
	  // The inputs are copied first so the caller's arrays are left unchanged; rssi and channel
	  // must be at least as long as mac.
	  long[] sortedMac = new long[mac.length];
	  float[] sortedRssi = new float[rssi.length];
	  int[] sortedChannel = new int[channel.length];
	  System.arraycopy(mac, 0, sortedMac, 0, mac.length);
	  System.arraycopy(rssi, 0, sortedRssi, 0, rssi.length);
	  System.arraycopy(channel, 0, sortedChannel, 0, channel.length);
	  int count = mac.length;
	  int sorted = 1;
	  // Passes repeat until one makes no swap. Example: MACs [3,1,2] become [1,2,3] in the first
	  // pass, and a second pass with no swap ends the loop; RSSI and channel move with their MAC,
	  // and equal MACs are never swapped.
	  do {
		  sorted = 1;
		  for(int index = 0 ; index < count - 1; ++index) {
			  float currentRssi = sortedRssi[index];
	          float nextRssi = sortedRssi[index + 1];
	          long currentMac = sortedMac[index];
	          long nextMac = sortedMac[index + 1];
	          int currentChannel = sortedChannel[index];
	          if(currentMac > nextMac) {
	        	  sortedRssi[index] = nextRssi;
	              sortedRssi[index + 1] = currentRssi;
	              sortedMac[index] = nextMac;
	              sortedMac[index + 1] = currentMac;
	              sortedChannel[index] = sortedChannel[index + 1];
	              sortedChannel[index + 1] = currentChannel;
	              sorted = 0;
	          }
		  }
	  }while(sorted == 0);
	  
	  MeasurementPack pack = new MeasurementPack(count);
      pack.MAC = sortedMac;
      pack.RSSI = sortedRssi;
      pack.setChannels(sortedChannel);
	  return pack;
  }
  
  /**
   * Starts the stored command for that name again through StringUtils.startCommand; a null name or
   * one with no stored command does nothing.
   */
  private void removeScanOutput(String name) {
	  if(name == null) {
		  return;
	  }else {
		  String command = scanOutputs.get(name);
		  if(command != null) {
			  StringUtils.startCommand(command);
		  } 
	  }
  }
  
  private void logPack(MeasurementPack pack) {
    if(log.isTraceEnabled()) {
      log.trace(pack);
    }
  }
  
  /**
   * Never returns null: a null name, no stored command, no output or no match all yield an empty
   * list.
   */
  private List<ScanResult> parseScanOutput(String scanPoint) {
    ArrayList results = new ArrayList();
    if(scanPoint != null) {
      String scanDone = scanOutputs.get(scanPoint);
      if(scanDone != null) {
        String cellList = StringUtils.readOutput(scanDone);
        if(cellList != null) {
          Matcher cellMatch = scanLinePattern.matcher(cellList);
          if(cellMatch.find()){
	          do {
	            // Groups 2, 4, 6 and 8 give MAC, SSID, signal and channel; text matching
	            // lookupStrings[0] is removed from the signal before parsing, and a non-numeric
	            // signal or channel throws NumberFormatException.
	            ScanResult tempResult = new ScanResult(this, cellMatch.group(2), cellMatch.group(4), Integer.parseInt(cellMatch.group(6).replaceAll(lookupStrings[0], "")), Integer.parseInt(cellMatch.group(8)));
	            results.add(tempResult);
	          } 
        	  while(cellMatch.find());
          }
        }
      }
    }

    return results;
    
  }
  
  // Sorts by MAC, then collapses repeated MACs into one entry holding their average RSSI and the first one's channel
  private MeasurementPack mergeDuplicateMacs(long[] macList, float[] rssiList, int[] channelList) {
	  // Needs at least one entry, since resultMAC[0] is read unconditionally; getPack only calls
	  // this with more than one.
	  int count = macList.length;
	  MeasurementPack sorted = this.sortByMac(macList, rssiList, channelList);
	  long[] resultMAC = new long[macList.length];
	  float[] resultRSSI = new float[rssiList.length];
	  int[] resultChannel = new int[channelList.length];
	  System.arraycopy(sorted.MAC, 0, resultMAC, 0, macList.length);
	  System.arraycopy(sorted.RSSI, 0, resultRSSI, 0, rssiList.length);
	  System.arraycopy(sorted.getChannel(), 0, resultChannel, 0, channelList.length);

	  long lastMac = resultMAC[0];
	  int groupSize = 1;
	  int removed = 0;
	  // Compacts in place: removed counts merged duplicates, so index - removed is where the
	  // current entry lands. Example: sorted MACs [A,A,B], RSSI [-50,-60,-70], channels [1,6,11]:
	  // at index 1 the sum -110 is kept at 0; at index 2 slot 0 becomes -110/2 = -55 and B moves
	  // to slot 1, giving [A,B], [-55,-70], [1,11].
	  for(int index = 1; index < count; index++) {
		  long mac = resultMAC[index];
		  if(mac == lastMac) {
			  groupSize++;
			  removed++;
			  resultRSSI[index - removed] += resultRSSI[index];
		  } else {
			  if(groupSize > 1) {
				  resultRSSI[index - removed - 1] /= (float)groupSize;
				  groupSize = 1;
			  }
			  resultMAC[index - removed] = mac;
			  resultRSSI[index - removed] = resultRSSI[index];
			  resultChannel[index - removed] = resultChannel[index];
			  lastMac = mac;
		  }
	  }
	  count -= removed;
	  // The last group has no following MAC to trigger its average, so it is divided here.
	  if(groupSize > 1) {
		  resultRSSI[count - 1] /= (float)groupSize;
	  }
		
	  if(count <= 0) {
	        return null;
	  } else {
		  MeasurementPack merged = new MeasurementPack(count);
		  merged.setChannels(new int[count]);
	      int position = 0;

	      do {
	         merged.MAC[position] = resultMAC[position];
	         merged.RSSI[position] = resultRSSI[position];
	         merged.getChannel()[position] = resultChannel[position];
	         ++position;
	      } while(position < count);

	      return merged;
	  }
  }
  
  // Applies a repeating five-value XOR key to the characters
  public static String decryptString(char[] chars) {
      int length = chars.length;

      for(int index = 0; length > index; index++) {
         char current = chars[index];
         int key;
         switch(index % 5) {
            case 0:
               key = 9;
               break;
            case 1:
               key = 2;
               break;
            case 2:
               key = 21;
               break;
            case 3:
               key = 116;
               break;
            default:
               key = 108;
         }

         chars[index] = (char)(current ^ key);
      }

      return (new String(chars)).intern();
  }
  
  public static char[] toCharArray(String str) {
      char[] chars = str.toCharArray();
    
      // Only one-character strings get this extra XOR with 108; longer ones are returned
      // unchanged.
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 108);
      }
      return chars;
  }
  
  @Override
  public final synchronized float getSignal(long handle) {
      return -1.0F;
  }
  
  @Override
  public final synchronized long open(String name, DeviceConfiguration deviceConf) {
    // Returns -1 when the configuration is not a WiFiDeviceConfiguration, when ten devices have
    // been opened or when formatting the command fails.
    long handle = -1L;
    if(deviceConf instanceof WiFiDeviceConfiguration && deviceCount < 10) {
      devices[deviceCount] = (WiFiDeviceConfiguration)deviceConf;
      // Handles are never reused: close clears the slot but leaves deviceCount as it is, so over
      // the driver's life at most ten opens succeed.
      long newHandle = deviceCount++;
      handleNames.put(newHandle, name);

      try {
         boolean hasPlaceholder = scanCommand.contains("");
         String command = scanCommand;
         if(hasPlaceholder) {
            // scanCommand must already be set by doInitialize; hostName and the device name fill
            // its format arguments.
            command = String.format(scanCommand, hostName, name);
         }

         scanOutputs.put(name, command);
      } catch (IllegalFormatException e) {
         log.warn(e.getMessage(), e);
         return handle;
      }

      log.info(new StringBuilder(lookupStrings[9]).append(name).append(lookupStrings[8]).toString());
      return newHandle;
    } else {
      log.warn(new StringBuilder(lookupStrings[9]).append(name).append(lookupStrings[10]).toString());
      return handle;
    }
  }
  
  @Override
  public final synchronized void close(long handle) {
      // Out-of-range handles are ignored; the name logged is null if the handle had no name entry.
      if(handle >= 0L && handle < (long)deviceCount) {
         devices[(int)handle] = null;
         String name = handleNames.remove(Long.valueOf(handle));
         if(name != null) {
            scanOutputs.remove(name);
         }

         log.info(new StringBuilder(lookupStrings[9]).append(name).append(lookupStrings[13]).toString());
      }
  }
  
  /**
   * These setters are empty: getPack reads retry count, active flag, cached MACs and names
   * directly from the configuration stored by open or applyConfiguration.
   */
  @Override
  public final void setPollInterval(long handle, int value) {
  }

  @Override
  public final void setSsid(long handle, String value) {
  }

  @Override
  public final void setScanning(long handle, boolean value) {
  }

  @Override
  public final void setWeights(long handle, float[] values) {
  }

  @Override
  public final void setQueuedIds(long handle, long[] values) {
  }

  @Override
  public final void setNames(long handle, String[] values) {
  }

  @Override
  public final synchronized boolean applyConfiguration(long handle, DeviceConfiguration deviceConf) {
	  boolean assigned = true;
	      if(handle >= 0L && handle < (long)deviceCount) {
	    	  // Throws ClassCastException if the configuration is not a WiFiDeviceConfiguration;
	    	  // an out-of-range handle returns false.
	    	  devices[(int)handle] = (WiFiDeviceConfiguration)deviceConf;
	      } else {
	    	  assigned = false;
	      }
	      return assigned;
  }
  
  @Override
  public final synchronized DeviceAdapterInfo[] getAdapterInfos() {
      // Runs the adapter list command and reads one adapter per output line.
      StringTokenizer tokenizer = new StringTokenizer(StringUtils.runCommand(adapterListOutput), "\n");
      ArrayList names = new ArrayList();

      while(tokenizer.hasMoreTokens()) {
         String line = tokenizer.nextToken();
         if(!line.endsWith(lookupStrings[12])) {
            // The adapter name is the text before the first space; a kept line with no space
            // throws StringIndexOutOfBoundsException.
            names.add(line.substring(0, line.indexOf(" ")));
         }
      }

      // Stored in the field, because getHandle and doInitialize read adapters later.
      adapters = new DeviceAdapterInfo[names.size()];

      for(int index = 0; index < names.size(); ++index) {
         String adapterName = (String)names.get(index);
         DeviceAdapterInfo info = new DeviceAdapterInfo(adapterName, adapterName);
         adapters[index] = info;
      }
      return adapters;
  }
  
  @Override
  public final synchronized MeasurementPack getPack(long handle) {
	    log.trace(lookupStrings[15]);
	      
        WiFiDeviceConfiguration device = (WiFiDeviceConfiguration)getConfiguration(handle);
        
        if(device == null) {
          log.error(lookupStrings[14]);
          return null;
        } 
 
        String name = handleNames.get(Long.valueOf(handle));
        List<ScanResult> scanList = parseScanOutput(name);
        
        // The retry count is used as the least number of scanned cells needed; fewer returns null
        // after the command is restarted.
        if(scanList != null && scanList.size() >= device.getRetryCount()) {
          this.trimScanNames(device, scanList);
          long[] cacheMac = device.getCachedIds();
          
          // Filtering by cached MACs, then by names, happens only when each list is non-empty, and
          // may leave zero entries, giving a pack with empty arrays.
          if(cacheMac != null && cacheMac.length != 0) {
            scanList = this.filterByMacs(cacheMac, scanList);
          }

          String[] cacheSsid = device.getNames();
          if(cacheSsid != null && cacheSsid.length != 0) {
            scanList = this.filterBySsids(cacheSsid, scanList);
          }

          MeasurementPack pack = new MeasurementPack();
          int listSize = scanList.size();
			
          long[] newMac = new long[listSize];
          float[] newRssi = new float[listSize];
          int[] newChannel = new int[listSize]; 
          									
          for(int index = 0; index < scanList.size(); ++index) {
            newMac[index] = MacAddressUtil.parseMac(scanList.get(index).getMac());
            newRssi[index] = scanList.get(index).getRssi();
            newChannel[index] = scanList.get(index).getChannel();
          }
          
          pack.MAC = newMac;
          pack.RSSI = newRssi;
          pack.setChannels(newChannel);
          // With zero or one entry there is nothing to sort or merge, so the pack is returned as
          // built.
          if(newMac.length > 1) {
            pack = this.mergeDuplicateMacs(pack.MAC, pack.RSSI, pack.getChannel());
          }

          // The scan command is restarted on both the success and the fallback path.
          this.removeScanOutput(name);
          this.logPack(pack);
          return pack;
        }

        this.removeScanOutput(name);
        log.trace(lookupStrings[16]);
        return null;
  }
  
  @Override
  public final void setRetryCount(long handle, int channel) {
  }

  @Override
  public final void setActive(long handle, boolean enabled) {
  }

  @Override
  public void setCachedIds(long handle, long[] macs) {
  }
  
  @Override
  public final synchronized int acceptsChannel(long handle, int index) {
    // Accepts channel indexes 0 to 4: 4 gives 1, 5 or -1 give -1.
    return index > -1 && index < 5?1:-1;
  }	

  @Override
  public final synchronized long getHandle(long handle) {
	  // The handle argument is not read; the first adapter found by getAdapterInfos is always
	  // used, so that method must run first.
	  if(adapters != null && adapters.length != 0) {
	      String command = measureCommand;
	      if(command.contains("")) {
	         try {
	            command = String.format(command, new Object[]{adapters[0].getName()});
	         } catch (IllegalFormatException e) {
	            log.error(e.getMessage(), e);
	            return 0L;
	         }
	      }
	      String output = StringUtils.runCommand(command);
	      StringTokenizer tokenizer = new StringTokenizer(output);

	      // Returns the MAC parsed from the token that follows the one equal to lookupStrings[11];
	      // if that token is last, nextToken throws NoSuchElementException, and with no such token
	      // the result is 0.
	      while(tokenizer.hasMoreTokens()) {
	         if(lookupStrings[11].equals(tokenizer.nextToken())) {
	            return MacAddressUtil.parseMac(tokenizer.nextToken());
	         }
	      }

	      return 0L;
	  }else {
		  return 0L;
	  }
  }
  
  @Override
  public final synchronized DeviceConfiguration getConfiguration(long handle) {
      int index = (int)handle;
      // Closed slots hold null, so a closed handle also returns null.
      return index >= 0 && index < deviceCount?devices[index]:null;
  }
  
  @Override
  public final boolean doInitialize() {

      hostName = ConfigManager.store.getProperty(lookupStrings[4]);
      // Restarts any command stored under each known adapter name; scanOutputs is keyed by the
      // names passed to open.
      if(adapters != null && adapters.length != 0) {
         int adapterCount = adapters.length;
         int index = 0;

         do {      
            removeScanOutput(adapters[index].getName()); 
            ++index;        
         }while(index < adapterCount);
      }

      // Each command template comes from configuration, with a lookup entry as the default; this
      // method returns true in every case.
      this.adapterListOutput = ConfigManager.store.getOrDefault(lookupStrings[5], lookupStrings[3]);
      this.scanCommand = ConfigManager.store.getOrDefault(lookupStrings[7], lookupStrings[6]);
      this.measureCommand = ConfigManager.store.getOrDefault(lookupStrings[2], lookupStrings[1]);
      return true;
  }
  
  @Override
  public final synchronized int getScanState(long handle) {
    // These state getters return constants and do not look at the handle.
    return 1;
  }

  @Override
  public final synchronized int getActiveState(long handle) {
    return 1;
  }

  @Override
  public final synchronized int getSignalLevel(long handle) {
    return 0;
  }

  @Override
  public final synchronized int getReadyState(long handle) {
    return 1;
  }
   
  
  /** One cell of the scan output: its MAC address, SSID, signal level and channel. */
  public static class ScanResult {
    public final WiFiDriverImplLinux owner;
    /**
     * Not final, so trimScanNames can shorten it in place.
     */
    public String mac;
    public final String ssid;
    /**
     * Parsed from the regex match as a whole number; getPack widens it to float for the pack.
     */
    public final int rssi;
    public final int channel;

    public ScanResult(WiFiDriverImplLinux owner, String mac, String ssid, int rssi, int channel) {
      this.owner = owner;
      this.mac = mac;
      this.ssid = ssid;
      this.rssi = rssi;
      this.channel = channel;
    }

    public String getMac() {
      return mac;
    }

    public void setMac(String mac) {
      this.mac = mac;
    }

    public String getSsid() {
      return ssid;
    }

    public int getRssi() {
      return rssi;
    }

    public int getChannel() {
      return channel;
    }
  }
}
