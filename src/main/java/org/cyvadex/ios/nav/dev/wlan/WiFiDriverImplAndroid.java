/*
 * Reads Wi-Fi scan results from the Android WifiManager and turns them into MeasurementPack
 * objects of MAC, RSSI and frequency arrays. Each handle is an index into a fixed table of up to
 * ten WiFiDeviceConfiguration objects. open fills that table, applyConfiguration replaces entries
 * in it and close clears them. getPack reads the configuration for a handle, then normalizes,
 * filters, weights, sorts and merges the latest scan, and asks for the next scan. doInitialize
 * must run first, because it sets wifiManager, which every other call uses, and it starts the
 * first scan.
 */
package org.cyvadex.ios.nav.dev.wlan;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceConfiguration;
import org.cyvadex.ios.common.dev.WiFiDeviceConfiguration;
import org.cyvadex.ios.common.os.android.ActivityHolder;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.dev.MacAddressUtil;

public class WiFiDriverImplAndroid extends WiFiDriverImpl {

  public static final Logger log = Logger.getLogger(WiFiDriverImplAndroid.class);
  
  /**
   * Interned strings used, by index, for the adapter name, the close log message, the two status
   * texts, the Wi-Fi lock tag and the system-service name.
   */
  public static final String[] strings;
  
  static {
    // Decode the string table.
    String[] encoded = {"", "", "", "", "", "", ""};
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        // Each character is XORed with a key that repeats every five positions, and the result is
        // interned.
        chars[j] ^= (char) (j % 5 == 0 ? 127 : j % 5 == 1 ? 57 : j % 5 == 4 ? 21 : 52);
      }
      decoded[n] = new String(chars).intern();
    }
    strings = decoded;
  }


  public WifiManager wifiManager;
  public WifiManager.WifiLock wifiLock;

  /**
   * A handle is an index into this array. configCount only grows, so a slot cleared by close is
   * never handed out again, and at most ten opens can succeed over the driver's life.
   */
  public final WiFiDeviceConfiguration[] configs = new WiFiDeviceConfiguration[10];

  public int configCount;

  public Context context;

  /**
   * When the configuration is active, this drops the last character of each BSSID and adds a fixed
   * suffix. Stations that differ only in that character then parse to the same MAC, and
   * mergeDuplicates later joins them. The ScanResult objects are changed in place.
   */
  private List<ScanResult> normalizeBssids(WiFiDeviceConfiguration conf,
      List<ScanResult> scanResults) {
    if (conf.isActive()) {
      for (int i = 0; i < scanResults.size(); i++) {
        String bssid = scanResults.get(i).BSSID;
        scanResults.get(i).BSSID = bssid.substring(0, bssid.length() - 1).concat("");
      }

    }
    return scanResults;
  }

  /**
   * Keeps, in scan order, each result whose parsed BSSID equals any cached id. The break stops a
   * result from being added twice when the id list repeats a value.
   */
  private List<ScanResult> filterByMacs(long[] cachedIds, List<ScanResult> scanResults) {
    List<ScanResult> filtered = new ArrayList<ScanResult>();
    for (int i = 0; i < scanResults.size(); i++) {
      for (long id : cachedIds) {
        if (id == MacAddressUtil.parseMac(scanResults.get(i).BSSID)) {
          filtered.add(scanResults.get(i));
          break;
        }
      }

    }
    return filtered;
  }

  /**
   * Keeps, in scan order, each result whose SSID matches one of the names. When getPack applies
   * both filters, a result must pass both.
   */
  private List<ScanResult> filterBySsids(String[] cachedNames, List<ScanResult> scanResults) {
    List<ScanResult> filtered = new ArrayList<ScanResult>();
    for (int i = 0; i < scanResults.size(); i++) {
      for (String name : cachedNames) {
        if (name.equals(scanResults.get(i).SSID)) {
          filtered.add(scanResults.get(i));
          break;
        }
      }

    }
    return filtered;
  }

  /**
   * With null weights, the raw dBm level is stored. Otherwise a level below getMinSignal is stored
   * as getMinSignal itself, without weighting. Any other level is looked up in weights by its
   * negated value, so a level of -70 reads weights[70].
   */
  private MeasurementPack buildPack(float[] weights, List<ScanResult> scanResults,
      WiFiDeviceConfiguration conf) {
    MeasurementPack pack = new MeasurementPack(scanResults.size());
    int[] freq = new int[pack.MAC.length];
    for (int i = 0; i < scanResults.size(); i++) {
      pack.MAC[i] = MacAddressUtil.parseMac(scanResults.get(i).BSSID);
      freq[i] = scanResults.get(i).frequency;
      if (weights != null) {
        if (scanResults.get(i).level < conf.getMinSignal()) {
          pack.RSSI[i] = conf.getMinSignal();
        } else {
          pack.RSSI[i] = weights[-scanResults.get(i).level];
        }
      } else {
        pack.RSSI[i] = scanResults.get(i).level;
      }
    }
    pack.setFrequencies(freq);
    return pack;
  }

  /**
   * Sorts copies of the arrays by MAC, then compacts them in one pass. Each run of equal MACs
   * becomes one entry with the mean RSSI and the first frequency. Example: MACs [5,3,5] with RSSI
   * [-60,-70,-80] sort to [3,5,5] and [-70,-60,-80]. At i=2, RSSI[1] becomes -140, length drops to
   * 2, and RSSI[1] is divided by 2, so the result is [3,5] with RSSI [-70,-70].
   */
  private MeasurementPack mergeDuplicates(long[] MAC0, float[] RSSI0, int[] freq0) {
    int length = MAC0.length;

    // Sort.
    MeasurementPack pack0 = sortPack(MAC0, RSSI0, freq0);

    long[] MAC = new long[MAC0.length];
    float[] RSSI = new float[RSSI0.length];
    int[] freq = new int[freq0.length];

    System.arraycopy(pack0.MAC, 0, MAC, 0, MAC0.length);
    System.arraycopy(pack0.RSSI, 0, RSSI, 0, RSSI0.length);
    System.arraycopy(pack0.getFrequencies(), 0, freq, 0, freq0.length);

    // This reads MAC[0], so the arrays must hold at least one entry; getPack calls this method
    // only for packs with more than one.
    long lastMAC = MAC[0];

    for (int i = 1; i < length; i++) {
      if (MAC[i] == lastMAC) {
        // From the first duplicate on, average each run of equal MACs and shift the rest down.
        int repeatCount = 2;
        int shift = 1;
        RSSI[i - 1] += RSSI[i];
        while (++i < length) {
          long mac = MAC[i];
          if (mac == lastMAC) {
            repeatCount++;
            shift++;
            RSSI[i - shift] += RSSI[i];
          } else {
            if (repeatCount > 1) {
              // When a run ends, its sum sits in the last kept slot, i - shift - 1, and is divided
              // there by the run length.
              RSSI[i - shift - 1] /= repeatCount;
              repeatCount = 1;
            }
            MAC[i - shift] = mac;
            freq[i - shift] = freq[i];
            RSSI[i - shift] = RSSI[i];
            lastMAC = mac;
          }
        }
        length -= shift;
        // A run that is still open at the end of the array is averaged here.
        if (repeatCount > 1)
          RSSI[length - 1] /= repeatCount;
        // The inner loop has already used up the rest of the array, so the outer scan stops.
        break;
      }
      lastMAC = MAC[i];
    }

    if (length <= 0)
      return null;

    MeasurementPack pack = new MeasurementPack(length);

    for (int i = 0; i < length; i++) {
      pack.MAC[i] = MAC[i];
      pack.RSSI[i] = RSSI[i];
      pack.getFrequencies()[i] = freq[i];
    }


    return pack;
  }

  /**
   * Bubble sort on copies, in ascending MAC order, that moves RSSI and frequency with each MAC;
   * the input arrays are left unchanged. It swaps only on a strictly greater MAC, so equal MACs
   * keep their scan order.
   */
  private MeasurementPack sortPack(long[] MAC0, float[] RSSI0, int[] freq0) {
    long[] MAC = new long[MAC0.length];
    float[] RSSI = new float[RSSI0.length];
    int[] freq = new int[freq0.length];

    System.arraycopy(MAC0, 0, MAC, 0, MAC0.length);
    System.arraycopy(RSSI0, 0, RSSI, 0, RSSI0.length);
    System.arraycopy(freq0, 0, freq, 0, freq0.length);

    int length = MAC.length;
    boolean swap = true;
    while (swap) {
      swap = false;
      for (int i = 0; i < length - 1; i++) {
        float rssi1 = RSSI[i];
        float rssi2 = RSSI[i + 1];

        long mac1 = MAC[i];
        long mac2 = MAC[i + 1];


        int f1 = freq[i];
        int f2 = freq[i + 1];

        if (mac1 > mac2) {
          RSSI[i] = rssi2;
          RSSI[i + 1] = rssi1;

          MAC[i] = mac2;
          MAC[i + 1] = mac1;

          freq[i] = f2;
          freq[i + 1] = f1;

          swap = true;
        }
      }
    }

    MeasurementPack pack = new MeasurementPack(length);
    pack.MAC = MAC;
    pack.RSSI = RSSI;

    pack.setFrequencies(freq);

    return pack;
  }

  /**
   * This setter and the other empty setters have no effect here. getPack reads these values from
   * the WiFiDeviceConfiguration object itself.
   */
  @Override
  synchronized public void setPollInterval(long iHandle, int i) {

  }

  @Override
  synchronized public void setSsid(long iHandle, String string) {

  }

  @Override
  synchronized public void setScanning(long iHandle, boolean b) {

  }

  @Override
  synchronized public void setWeights(long iHandle, float[] dArray) {


  }

  @Override
  synchronized public void setCachedIds(long iHandle, long[] cachedIds) {

  }

  @Override
  synchronized public void setNames(long iHandle, String[] cachedNames) {


  }

  @Override
  synchronized public boolean applyConfiguration(long iHandle, DeviceConfiguration conf) {
    // Only a handle already issued by open can be reconfigured.
    if (iHandle >= 0 && iHandle < configCount) {
      configs[(int) iHandle] = (WiFiDeviceConfiguration) conf;
      return true;
    } else
      return false;
  }

  @Override
  synchronized public DeviceAdapterInfo[] getAdapterInfos() {
    // Reports a single adapter, with strings[0] as both arguments.
    return new DeviceAdapterInfo[] {new DeviceAdapterInfo(strings[0], strings[0])};

  }

  @Override
  synchronized public MeasurementPack getPack(long iHandle) {

    WiFiDeviceConfiguration conf = (WiFiDeviceConfiguration) this.getConfiguration(iHandle);
    if (conf == null)
      return null;
    List<ScanResult> scanResults = wifiManager.getScanResults();
    // NB. If we are not giving in return all the stations we where asked for just wait for the
    // next
    // scan.
    if (scanResults == null || scanResults.size() < conf.getRetryCount()) {
      this.startScan();
      return null;
    }

    scanResults = normalizeBssids(conf, scanResults);

    long[] cachedIds = conf.getCachedIds();
    if (cachedIds != null && cachedIds.length != 0) {
      scanResults = filterByMacs(cachedIds, scanResults);
    }
    String[] cachedNames = conf.getNames();
    if (cachedNames != null && cachedNames.length != 0) {
      scanResults = filterBySsids(cachedNames, scanResults);
    }

    MeasurementPack pack = buildPack(
        ((WiFiDeviceConfiguration) this.getConfiguration(iHandle)).isScanning() ? null
            : conf.getWeights(),
        scanResults, conf);
     // Merge duplicate MACs
    if (pack.MAC.length > 1) {
      pack = mergeDuplicates(pack.MAC, pack.RSSI, pack.getFrequencies());
    }
    // Starts the next scan now, so the following call finds fresh results.
    this.startScan();
    return pack;
  }


  @Override
  synchronized public void setRetryCount(long iHandle, int minSts) {

  }

  @Override
  synchronized public void setActive(long iHandle, boolean maskMAC) {

  }

  @Override
  synchronized public void setQueuedIds(long iHandle, long[] cachedIds) {

  }

  @Override
  synchronized public int acceptsChannel(long iHandle, int mode) {
    // Only mode 0, which enables Wi-Fi, and mode 4, which disables it, do anything. The result is
    // 1 when WifiManager accepts the change, 0 when it refuses and -1 for any other mode.
    if (mode > 4 || mode < 0) {
      return -1;
    }
    switch (mode) {
      case 0:
        if (!wifiManager.setWifiEnabled(true))
          return 0;
        return 1;
      case 4:
        if (!wifiManager.setWifiEnabled(false))
          return 0;
        return 1;
      default:
        return -1;
    }
  }

  @Override
  synchronized public long getHandle(long iHandle) {
    // Ignores the handle and returns the parsed MAC of the device's own connection.
    return MacAddressUtil.parseMac(this.wifiManager.getConnectionInfo().getMacAddress());
  }

  @Override
  synchronized public DeviceConfiguration getConfiguration(long iHandle) {
    int index = (int) iHandle;
    // Gives null for an index at or past configCount, and also for a slot that close has cleared.
    return index < configCount ? configs[index] : null;
  }

  @Override
  synchronized public int getScanState(long iHandle) {

    return 1;
  }

  @Override
  synchronized public int getActiveState(long iHandle) {

    return 1;
  }

  @Override
  synchronized public int getSignalLevel(long iHandle) {
    // Reports 0 when Wi-Fi is enabled and 4 when it is disabled, the same values acceptsChannel
    // takes to switch Wi-Fi on and off.
    return wifiManager.isWifiEnabled() ? 0 : 4;
  }

  /**
   * Needs a current activity from ActivityHolder. If no WifiManager can be obtained or Wi-Fi is
   * off, it sets status and returns false. Otherwise it holds a scan-only lock until doShutdown
   * and starts the first scan.
   */
  @Override
  public boolean doInitialize() {
    context = ActivityHolder.getCurrentActivity();
    wifiManager = (WifiManager) context.getSystemService(strings[6]);
    if (wifiManager == null) {
      status = strings[3];
      return false;
    } else {
      if (!wifiManager.isWifiEnabled()) {
        status = strings[5];
        return false;
      }
      wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, strings[4]);
      wifiLock.acquire();
      this.startScan();
    }

    return true;
  }

  @Override
  public void doShutdown() {
    // The lock exists only if doInitialize got past its checks.
    if (this.wifiLock != null)
      wifiLock.release();
  }

  private void startScan() {
    this.wifiManager.startScan();
  }

  @Override
  synchronized public void close(long iHandle) {
    // The slot is cleared, but configCount stays the same.
    if (iHandle >= 0 && iHandle < configCount) {
      configs[(int) iHandle] = null;
      log.info(strings[1] + iHandle + strings[2]);
    }
  }

  @Override
  public long open(String uri, DeviceConfiguration conf) {
    if ((conf instanceof WiFiDeviceConfiguration) && configCount < 10) {
      configs[configCount] = (WiFiDeviceConfiguration) conf;
      configCount++;
      return configCount - 1;
    }
    return -1;
  }

  @Override
  synchronized public float getSignal(long iHandle) {
    // The RSSI of the current connection, not of a scan result.
    WifiInfo info = wifiManager.getConnectionInfo();
    return info.getRssi();
  }

  @Override
  synchronized public int getReadyState(long iHandle) {
    return wifiManager.isWifiEnabled() ? 1 : 0;
  }
}
