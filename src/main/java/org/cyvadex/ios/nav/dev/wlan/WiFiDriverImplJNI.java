/*
 * Passes every driver operation straight to native methods in a library loaded when the class is
 * initialized. Handles come from iInit and are given back unchanged to the other native calls; the
 * Java side keeps no state of its own. The library name and the log texts pass through scramble
 * and then unscramble before use. Several operations reach natives with different names, such as
 * the poll interval going to iSetBufferSize.
 */
package org.cyvadex.ios.nav.dev.wlan;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceConfiguration;
import org.cyvadex.ios.common.dev.WiFiDeviceConfiguration;
import org.cyvadex.ios.nav.dev.MeasurementPack;

public class WiFiDriverImplJNI extends WiFiDriverImpl {

  public static final Logger log = Logger.getLogger(WiFiDriverImplJNI.class);

  private native long iInit(String uri, int poll);

  private native void iShutdown(long iHandle);

  private native MeasurementPack iGetMeasurementPack(long iHandle);

  private native DeviceConfiguration iReadWiFiConfiguration(long handle);

  private native boolean iConfigureWiFi(long iHandle, DeviceConfiguration conf);

  private native DeviceAdapterInfo[] iGetAdapterInfos();

  private native long iGetMACAddress(long iHandle);

  private native float iGetRSSI(long iHandle);

  private native void iSetCalibration(long iHandle, float[] dArray);

  private native void iSetFilter(long iHandle, long[] cachedIds);

  private native void iSetFilterBSSIDs(long iHandle, String[] cachedNames);

  private native void iSetMinStations(long iHandle, int minSts);

  private native void iSetMACMask(long iHandle, boolean maskMAC);

  private native void iSetBufferSize(long iHandle, int i);

  private native void iSetValidRefMacs(long iHandle, String string);

  private native void iSetExclusiveWlanCalibrationMode(long iHandle, boolean b);

  private native void iSetValidMacsArray(long iHandle, long[] cachedIds);

  private native int iSetWiFiPowerMode(long iHandle, int mode);

  private native int iIsWiFiOn(long iHandle);

  private native int iGetWiFiPowerMode(long iHandle);


  /**
   * XORs each character in place with a key that repeats every five positions, and interns the
   * result. The array passed in is changed.
   */
  static public String unscramble(char[] chars) {
    int length_char0 = chars.length;
    for (int j = 0; length_char0 > j; j++)
      chars[j] ^= (char) (j % 5 == 0 ? 79 : j % 5 == 1 ? 114 : j % 5 == 2 ? 115 : j % 5 == 3 ? 124
          : 101);
    return (new String(chars)).intern();
  }

  /**
   * Only a one-character string is XORed. For longer strings the characters are returned
   * unchanged, so the result of unscramble depends on its own XOR alone.
   */
  static public char[] scramble(String s) {
    char[] tmp = s.toCharArray();
    if (tmp.length == 1)
      tmp[0] ^= 101;
    return tmp;
  }

  static {
    String q = "";
    q = unscramble(scramble(q));
    try {
      // A failure to load is logged as fatal and not rethrown, so the class still initializes.
      // Each native call then fails with UnsatisfiedLinkError.
      System.loadLibrary(q);
    } catch (SecurityException ignored) {
      log.fatal(unscramble(scramble("")), ignored);
    } catch (UnsatisfiedLinkError ignored) {
      log.fatal(unscramble(scramble("")), ignored);
    } catch (NullPointerException ignored) {
      log.fatal(unscramble(scramble("")), ignored);
    }
    try {
      // Class initialization pauses 50 ms once, after the load attempt. An interruption only
      // prints its stack trace.
      Thread.sleep(50L);
    } catch (InterruptedException ignored) {
      ignored.printStackTrace();
    }


  }

  @Override
  synchronized public void setPollInterval(long iHandle, int i) {
    iSetBufferSize(iHandle, i);

  }

  @Override
  synchronized public void setSsid(long iHandle, String string) {
    iSetValidRefMacs(iHandle, string);

  }

  @Override
  synchronized public void setScanning(long iHandle, boolean b) {
    iSetExclusiveWlanCalibrationMode(iHandle, b);

  }

  @Override
  synchronized public float getSignal(long iHandle) {
    return iGetRSSI(iHandle);
  }


  @Override
  synchronized public void setWeights(long iHandle, float[] dArray) {
    iSetCalibration(iHandle, dArray);
  }


  @Override
  synchronized public long open(String uri, DeviceConfiguration conf) {
    if (conf instanceof WiFiDeviceConfiguration) {
      // The poll interval is passed to iInit, and the handle it returns is used for all later
      // calls. A configuration of any other type gives -1 without a native call.
      return iInit(uri, ((WiFiDeviceConfiguration) conf).getPollInterval());
    }
    return -1;
  }

  @Override
  synchronized public void close(long iHandle) {
    // The handle is released in native code; nothing is cleared on the Java side.
    iShutdown(iHandle);
  }

  @Override
  synchronized public void setCachedIds(long iHandle, long[] cachedIds) {
    iSetFilter(iHandle, cachedIds);
  }

  @Override
  synchronized public void setNames(long iHandle, String[] cachedNames) {
    iSetFilterBSSIDs(iHandle, cachedNames);

  }

  @Override
  synchronized public boolean applyConfiguration(long iHandle, DeviceConfiguration conf) {
    // The configuration is handed to native code, and its boolean result is returned unchanged.
    return iConfigureWiFi(iHandle, conf);
  }

  @Override
  synchronized public DeviceAdapterInfo[] getAdapterInfos() {
    return iGetAdapterInfos();
  }

  @Override
  synchronized public MeasurementPack getPack(long handle) {
    return iGetMeasurementPack(handle);
  }


  @Override
  synchronized public void setRetryCount(long iHandle, int minSts) {
    iSetMinStations(iHandle, minSts);
  }

  @Override
  synchronized public void setActive(long iHandle, boolean maskMAC) {
    iSetMACMask(iHandle, maskMAC);
  }

  @Override
  synchronized public void setQueuedIds(long iHandle, long[] cachedIds) {
    iSetValidMacsArray(iHandle, cachedIds);

  }

  @Override
  synchronized public int acceptsChannel(long iHandle, int mode) {
    return iSetWiFiPowerMode(iHandle, mode);
  }

  @Override
  synchronized public long getHandle(long iHandle) {
    return iGetMACAddress(iHandle);
  }

  @Override
  synchronized public DeviceConfiguration getConfiguration(long iHandle) {
    return iReadWiFiConfiguration(iHandle);
  }

  @Override
  synchronized public int getScanState(long iHandle) {

    // Constant, as in the Android driver.
    return 1;
  }

  @Override
  synchronized public int getActiveState(long iHandle) {

    return 1;
  }

  @Override
  synchronized public int getSignalLevel(long iHandle) {
    // The level reported is the native power mode, the same kind of value that acceptsChannel sets
    // through iSetWiFiPowerMode.
    return iGetWiFiPowerMode(iHandle);
  }

  @Override
  synchronized public int getReadyState(long iHandle) {
    // The native on/off state is returned unchanged, as the ready state.
    return iIsWiFiOn(iHandle);
  }
}
