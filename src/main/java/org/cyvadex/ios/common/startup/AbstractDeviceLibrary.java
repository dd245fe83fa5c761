/*
 * Turns configuration switches into loaded device drivers and registered devices, and tears them
 * down again. startCore calls loadConfig to fill the public enable flags, then runs one scan per
 * enabled device kind. Each scan asks DeviceLoader for the adapter infos of a driver class and
 * registers a device per adapter through DeviceRegistry.instantiate. stopCore reads the same flags
 * to remove each enabled device type and unload its driver, so it relies on the flags left by the
 * last loadConfig. A static table of strings, decoded once at class load, supplies every config
 * key, device name and delimiter used here.
 */
package org.cyvadex.ios.common.startup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.KeyType;
import org.cyvadex.ios.common.dev.Category;
import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceLoader;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.common.dev.DeviceType;
import org.cyvadex.ios.nav.dev.acceleration.AccelerationDevice;
import org.cyvadex.ios.nav.dev.acceleration.AccelerationDriver;
import org.cyvadex.ios.nav.dev.battery.BatteryDevice;
import org.cyvadex.ios.nav.dev.battery.BatteryDriver;
import org.cyvadex.ios.nav.dev.compass.CompassDevice;
import org.cyvadex.ios.nav.dev.compass.CompassDriver;
import org.cyvadex.ios.nav.dev.gps.GPSDevice;
import org.cyvadex.ios.nav.dev.gps.GPSDriver;
import org.cyvadex.ios.nav.dev.gsm.GSMDevice;
import org.cyvadex.ios.nav.dev.gsm.GSMDriver;
import org.cyvadex.ios.nav.dev.gyro.GyroDevice;
import org.cyvadex.ios.nav.dev.gyro.GyroDriver;
import org.cyvadex.ios.nav.dev.ins.INSDevice;
import org.cyvadex.ios.nav.dev.ins.INSDriver;
import org.cyvadex.ios.nav.dev.mfs.MFSDevice;
import org.cyvadex.ios.nav.dev.mfs.MFSDriver;
import org.cyvadex.ios.nav.dev.serial.SerialDevice;
import org.cyvadex.ios.nav.dev.serial.SerialDriver;
import org.cyvadex.ios.nav.dev.wlan.WiFiDevice;
import org.cyvadex.ios.nav.dev.wlan.WiFiDriver;

/**
 * 设备库基类：按配置开关扫描并加载各类设备驱动，停止时卸载。
 */
public abstract class AbstractDeviceLibrary extends AbstractLibrary
{	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Wifi设备使能
	 */
	public boolean wifiEnabled;
	
	/**
	 * Gps设备使能
	 */
    public boolean gpsEnabled;
    
    /**
     * Gsm设备使能
     */
    public boolean gsmEnabled;
    
    /**
     * Ins设备使能
     */
    public boolean insEnabled;
    
    /**
     * 加速度传感器设备驱动开关
     */
    public boolean accelerationEnabled;
    
    /**
     *　电子罗盘传感器设备驱动开关
     */
    public boolean compassEnabled;

    /**
     * 陀螺仪设备驱动开关
     */
    public boolean gyroEnabled;
    
    /**
     * MFS设备驱动开关
     */
    public boolean mfsEnabled;

    /**
     * 串口设备驱动开关
     */
    public boolean serialEnabled;
    
    /**
     *　电池设备驱动开关
     */
    public boolean batteryEnabled;

    /////////////////////////////////////////////////////////////////////////////
    
    /**
     * 字符串表，类加载时逐个异或解密
     */
    public static final String[] stringTable;

    static {
        // Every config key, device name and delimiter below is taken from this table by index, so
        // reordering entries silently changes which value each caller reads.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        // Decoding writes into a separate array and publishes it with a single final assignment,
        // so stringTable is never seen half decoded.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The key cycles with period 5 over character positions; for example, position 7
                // gives 7 % 5 = 2 and so key 73, while positions 0, 5 and 10 all use 127.
                switch (i % 5) {
                    case 0:
                        key = 127;
                        break;
                    case 1:
                        key = 68;
                        break;
                    case 2:
                        key = 73;
                        break;
                    case 3:
                        key = 7;
                        break;
                    default:
                        key = 44;
                        break;
                }
                // XOR with the same key is its own inverse, so this one step both encodes and
                // decodes a character.
                chars[i] = (char) (chars[i] ^ key);
            }
            // Interning makes each decoded entry share the JVM's canonical instance of an equal
            // string.
            decoded[index] = new String(chars).intern();
        }
        // Assigned once at the end of the static initializer, which the final modifier requires.
        stringTable = decoded;
    }
	
    /**
     * 构造串口设备支持的列表
     */
	private List<String> parseList(String str) {
		// An empty string or a value equal, ignoring case, to entry 3 returns null instead of a
		// list; scanSerialDevices reads null as "no filter" and loads every serial adapter.
		if ("".equals(str) || AbstractDeviceLibrary.stringTable[3].equalsIgnoreCase(str)) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		// StringTokenizer treats each character of entry 2 as a separate delimiter and skips empty
		// tokens, so repeated separators yield no blank names.
		StringTokenizer token = new StringTokenizer(str, AbstractDeviceLibrary.stringTable[2]);
		int tokenCount = token.countTokens();
		// The token count is taken once up front, so the loop calls nextToken exactly that many
		// times and never overruns.
		for (int i = 0; i < tokenCount; i++) {
			list.add(token.nextToken().trim());
		}
		return list;
	}    
	
    /////////////////////////////////////////////////////////////////////////////
	/**
	 * 扫描INS/加速度/电子罗盘/陀螺仪传感器设备。
	 */
	private void scanSensorDevices() {
        // Sensor kinds are scanned in a fixed order, INS, acceleration, compass and then gyro, and
        // each depends only on its own flag.
        if (insEnabled) scanInsDevices();

        if (accelerationEnabled) scanAccelerationDevices();

        if (compassEnabled) scanCompassDevices();

        if (gyroEnabled) scanGyroDevices();
	}
	
	/**
	 * INS/加速度/电子罗盘/陀螺仪传感器，卸载相应驱动。
	 */
	private void detachSensorDrivers() {
		// Each enabled sensor type is first removed from the registry and only then has its driver
		// class unloaded, matching the order stopCore uses for the other kinds.
		if (insEnabled) {
	        DeviceRegistry.removeType(DeviceType.INS);
	        DeviceLoader.unload(INSDriver.class);		
		}
		if (accelerationEnabled) {
	        DeviceRegistry.removeType(DeviceType.ACCELERATION);
	        DeviceLoader.unload(AccelerationDriver.class);		
		}
		if (compassEnabled) {
	        DeviceRegistry.removeType(DeviceType.COMPASS);
	        DeviceLoader.unload(CompassDriver.class);		
		}
		if (gyroEnabled) {
	        DeviceRegistry.removeType(DeviceType.GYRO);
	        DeviceLoader.unload(GyroDriver.class);		
		}		
	}
	/////////////////////////////////////////////////////////////////////////////
	/**
	 * 是否按配置强制创建WIFI设备
	 */
	public boolean wifiOverrideEnabled;
	/**
	 * 强制配置WIFI设备时的驱动类型
	 */
	public String wifiType;
	
	/**
	 * 扫描WIFI设备；开启强制配置时按驱动类型直接创建
	 */
	private void scanWifiDevices() {
		// When override is on, no adapter scan takes place; exactly one WiFi device is created at
		// index 0 from a fixed adapter info.
		if (wifiOverrideEnabled) {
			Category category = Category.WIFI_DEFAULT;
			// A wifiType that matches none of the four entries, including null, leaves the
			// category at WIFI_DEFAULT.
			if (AbstractDeviceLibrary.stringTable[12].equals(wifiType)) category = Category.WIFI_DEFAULT;			
			else if (AbstractDeviceLibrary.stringTable[23].equals(wifiType)) category = Category.WIFI_SECOND;			
			else if (AbstractDeviceLibrary.stringTable[25].equals(wifiType)) category = Category.WIFI_THIRD;			
			else if (AbstractDeviceLibrary.stringTable[22].equals(wifiType)) category = Category.WIFI_FOURTH;
				
			// The same table entry serves as both constructor arguments of the adapter info.
			DeviceAdapterInfo info = new DeviceAdapterInfo(
					AbstractDeviceLibrary.stringTable[24],
					AbstractDeviceLibrary.stringTable[24]);
			// The early return below keeps the scanned path from also registering devices, so
			// override and scanning never both run.
			DeviceRegistry.instantiate(WiFiDevice.class, AbstractDeviceLibrary.stringTable[21], 0, 
					info, DeviceType.WIFI, category);
			return;
		}
		// A null result means there is nothing to register; an empty array does the same through
		// the loop.
		DeviceAdapterInfo infoList[] = DeviceLoader.getAdapterInfos(WiFiDriver.class);
		if (infoList == null) return;
		// The index is separate from the loop counter. It advances only when instantiate returns
		// non-null, so created devices get consecutive indexes 0, 1, 2 even if some adapters are
		// skipped.
		int index = 0;
		for (int i = 0, size = infoList.length; i < size; i++) {	
			WiFiDevice device = (WiFiDevice) DeviceRegistry.instantiate(WiFiDevice.class, 
					AbstractDeviceLibrary.stringTable[21], index, infoList[i], DeviceType.WIFI, Category.SCANNED);
			if (device != null) index++;					
		}	
	}

	/**
	 * GPS设备驱动扫描配置
	 */
	private void scanGpsDevices() {	
		// The GPS scan follows the WiFi scan pattern: one device per adapter info, with the index
		// counting only non-null results.
		DeviceAdapterInfo infoList[] = DeviceLoader.getAdapterInfos(GPSDriver.class);
		if (infoList == null) return;
		int index = 0;
		for (int i = 0, size = infoList.length; i < size; i++) {
			GPSDevice device = (GPSDevice) DeviceRegistry.instantiate(GPSDevice.class, stringTable[26], index,
					infoList[i], DeviceType.GPS, Category.SCANNED);
			if (device != null) index++;			
		}		
	}

	/**
	 * 扫描GSM设备
	 */
	private void scanGsmDevices() {
		DeviceAdapterInfo infoList[] = DeviceLoader.getAdapterInfos(GSMDriver.class);
		if (infoList == null) return;
		int index = 0;  
		for (int i = 0, size = infoList.length; i < size; i++) {
			GSMDevice device = (GSMDevice) DeviceRegistry.instantiate(GSMDevice.class, stringTable[28], index,
					infoList[i], DeviceType.GSM, Category.SCANNED);
			if (device != null) index++;
		}
	}
	
	/**
	 * 扫描INS设备
	 */
	private void scanInsDevices() {
		DeviceAdapterInfo infoList[] = DeviceLoader.getAdapterInfos(INSDriver.class);
		if (infoList == null) return;
		int index = 0;
		for (int i = 0, size = infoList.length; i < size; i++) {
			INSDevice device = (INSDevice) DeviceRegistry.instantiate(INSDevice.class, stringTable[6], 
					index, infoList[i], DeviceType.INS, Category.SCANNED);
			if (device != null) index++;					
		}		
	}

	/**
	 * 扫描加速度传感器设备
	 */
	private void scanAccelerationDevices() {
		DeviceAdapterInfo infoList[] = DeviceLoader.getAdapterInfos(AccelerationDriver.class);
		if (infoList == null) return;
		int index = 0;
		for (int i = 0, size = infoList.length; i < size; i++) {
			AccelerationDevice device = (AccelerationDevice) DeviceRegistry.instantiate(AccelerationDevice.class, stringTable[7], 
					index, infoList[i], DeviceType.ACCELERATION, Category.SCANNED);					
			if (device != null) index++;
		}		
	}	
	
	/**
	 * 扫描电子罗盘设备
	 */
	private void scanCompassDevices() {	
		DeviceAdapterInfo infoList[] = DeviceLoader.getAdapterInfos(CompassDriver.class);
		if (infoList == null) return;
		int index = 0;
		for (int i = 0, size = infoList.length; i < size; i++) {
			CompassDevice device = (CompassDevice) DeviceRegistry.instantiate(CompassDevice.class, stringTable[1], 
					index, infoList[i], DeviceType.COMPASS, Category.SCANNED);					
			if (device != null) index++;
		}		
	}	
	
	/**
	 * 扫描陀螺仪设备
	 */
	private void scanGyroDevices() {
		DeviceAdapterInfo infoList[] = DeviceLoader.getAdapterInfos(GyroDriver.class);
		if (infoList == null) return;
		int index = 0;
		for (int i = 0, size = infoList.length; i < size; i++) {
			GyroDevice device = (GyroDevice) DeviceRegistry.instantiate(
					GyroDevice.class, stringTable[29], index, infoList[i], DeviceType.GYRO, Category.SCANNED);					
			if (device != null) index++;
		}		
	}

	/**
	 * 扫描MFS设备
	 */
	private void scanMfsDevices() {
		DeviceAdapterInfo infoList[] = DeviceLoader.getAdapterInfos(MFSDriver.class);
		if (infoList == null) return;
		int index = 0;
		for (int i = 0, size = infoList.length; i < size; i++) {
			MFSDevice device = (MFSDevice) DeviceRegistry.instantiate(MFSDevice.class, 
					stringTable[0], index, infoList[i], DeviceType.MFS, Category.SCANNED);					
			if (device != null) index++;
		}		
	}
	
    /**
     * 电池设备扫描配置
     */    
	private void scanBatteryDevices() {	
		DeviceAdapterInfo infoList[] = DeviceLoader.getAdapterInfos(BatteryDriver.class);
		if (infoList == null) return;
		int index = 0;  
		for (int i = 0, size = infoList.length; i < size; i++) {
			BatteryDevice device = (BatteryDevice) DeviceRegistry.instantiate(BatteryDevice.class, stringTable[27], index,
					infoList[i], DeviceType.BATTERY, Category.SCANNED);
			if (device != null) index++;
		}
	}	

	/**
	 * 扫描串口设备；若配置了串口名称列表，则只按列表顺序加载匹配的设备
	 */    
	private void scanSerialDevices() {	
		DeviceAdapterInfo infoList[] = DeviceLoader.getAdapterInfos(SerialDriver.class);
		if (infoList == null) return;
		
		// serialIndex advances only on successful instantiation, in both the unfiltered branch and
		// the filtered branch.
		int serialIndex = 0;
		// The missing-key default is "", which parseList maps to null, meaning every serial
		// adapter is loaded.
		List<String> serialList = parseList(ConfigManager.store
				.getOrDefault(stringTable[4], ""));		
		if (serialList == null) {
			for (int i = 0, size = infoList.length; i < size; i++) {
				SerialDevice device = (SerialDevice) DeviceRegistry.instantiate(SerialDevice.class, stringTable[5], serialIndex, 
						infoList[i], DeviceType.SERIAL, Category.SCANNED);					
				if (device != null) serialIndex++;				
			}			
		} else {
			// Devices follow the order of the configured names, not the order of the adapters. For
			// example, names "B, A" with adapters A, B, C give B index 0 and A index 1, and C is
			// not loaded.
			Iterator<String> it = serialList.iterator();
			while (it.hasNext()) {
				String devName = it.next();
				DeviceAdapterInfo selectedInfo = null;
				// The first adapter whose name matches exactly, case-sensitively, is chosen; later
				// adapters with the same name are ignored.
				for (DeviceAdapterInfo info: infoList) {
					if (info.getName().equals(devName)) {
						selectedInfo = info;
						break;
					}
				}
				// Configured names with no matching adapter are skipped without consuming an
				// index.
				if (selectedInfo == null) continue;
				SerialDevice device = (SerialDevice) DeviceRegistry.instantiate(SerialDevice.class, stringTable[5],
						serialIndex, selectedInfo, DeviceType.SERIAL, Category.SCANNED);
				// A name listed twice matches the same adapter both times and is instantiated
				// again at the next index.
				if (device != null) serialIndex++;
			}			
		}
	}	
			
    /////////////////////////////////////////////////////////////////////////////
	
	@Override
	public abstract boolean checkReady();
	
	@Override
	public boolean startCore() {
        // The flags must be read before any scan, because every branch below tests a flag that
        // loadConfig sets.
        loadConfig();
        
        // The MFS scan runs first, followed by WiFi, GPS, GSM, serial and battery, and sensors
        // come last.
        if (mfsEnabled) scanMfsDevices();

        if (wifiEnabled) scanWifiDevices();

        if (gpsEnabled) scanGpsDevices();

        if (gsmEnabled) scanGsmDevices();	

        if (serialEnabled) scanSerialDevices();

        if (batteryEnabled) scanBatteryDevices();
              
        // Sensor scans check their own flags inside scanSensorDevices, so this call is
        // unconditional.
        scanSensorDevices();
		return true;
	}

	@Override
	public void stopCore() {
        // Teardown relies on the flags from the last loadConfig. If stopCore runs before any
        // start, every flag is still false and only the final clear takes effect.
        if (wifiEnabled) {
	        DeviceRegistry.removeType(DeviceType.WIFI);
	        DeviceLoader.unload(WiFiDriver.class);
        }
        if (gpsEnabled) {
	        DeviceRegistry.removeType(DeviceType.GPS);
	        DeviceLoader.unload(GPSDriver.class);
        }
        if (gsmEnabled) {
	        DeviceRegistry.removeType(DeviceType.GSM);
	        DeviceLoader.unload(GSMDriver.class);
        }
        if (mfsEnabled) {
	        DeviceRegistry.removeType(DeviceType.MFS);
	        DeviceLoader.unload(MFSDriver.class);
        }
        if (serialEnabled) {
	        DeviceRegistry.removeType(DeviceType.SERIAL);
	        DeviceLoader.unload(SerialDriver.class);
        }

        if (batteryEnabled) {
	        DeviceRegistry.removeType(DeviceType.BATTERY);
	        DeviceLoader.unload(BatteryDriver.class);   
        }
        
        // Sensor drivers are detached after the other kinds, removing their types and unloading
        // their drivers under the same flag checks.
        detachSensorDrivers();      
        // The final clear empties the registry, covering anything left after the per-type
        // removals.
        DeviceRegistry.clear();
	}
    
	//从配置中读取各设备的开关
	public boolean loadConfig() {
		// Each flag is read with its default from Keys, so a missing key falls back to the
		// built-in setting, and Boolean.valueOf turns each returned value into the flag.
		wifiEnabled = Boolean.valueOf(ConfigManager.store.getTyped(AbstractDeviceLibrary.stringTable[13],
				Keys.DEFAULT_WIFI_ENABLED, KeyType.DEVICE));
		wifiOverrideEnabled = Boolean.valueOf(ConfigManager.store.getTyped(AbstractDeviceLibrary.stringTable[16],
				Keys.DEFAULT_WIFI_OVERRIDE, KeyType.DEVICE));
		// The wifiType default is entry 12, the same entry that selects WIFI_DEFAULT in
		// scanWifiDevices, so an unset type maps to the default category.
		wifiType = ConfigManager.store.getTyped(AbstractDeviceLibrary.stringTable[17], 
				AbstractDeviceLibrary.stringTable[12], KeyType.DEVICE);
	
        gpsEnabled = Boolean.valueOf(ConfigManager.store.getTyped(AbstractDeviceLibrary.stringTable[9],
				Keys.DEFAULT_GPS_ENABLED, KeyType.DEVICE));
        gsmEnabled = Boolean.valueOf(ConfigManager.store.getTyped(AbstractDeviceLibrary.stringTable[10],
				Keys.DEFAULT_GSM_ENABLED, KeyType.DEVICE));
        insEnabled = Boolean.valueOf(ConfigManager.store.getTyped(AbstractDeviceLibrary.stringTable[11],
				Keys.DEFAULT_INS_ENABLED, KeyType.DEVICE));
        accelerationEnabled = Boolean.valueOf(ConfigManager.store.getTyped(AbstractDeviceLibrary.stringTable[8],
				Keys.DEFAULT_ACCELERATION_ENABLED, KeyType.DEVICE));    
        compassEnabled = Boolean.valueOf(ConfigManager.store.getTyped(AbstractDeviceLibrary.stringTable[18],
				Keys.DEFAULT_COMPASS_ENABLED, KeyType.DEVICE));
        gyroEnabled = Boolean.valueOf(ConfigManager.store.getTyped(AbstractDeviceLibrary.stringTable[15],
				Keys.DEFAULT_GYRO_ENABLED, KeyType.DEVICE));      
        mfsEnabled = Boolean.valueOf(ConfigManager.store.getTyped(AbstractDeviceLibrary.stringTable[19],
				Keys.DEFAULT_MFS_ENABLED, KeyType.DEVICE));
        serialEnabled = Boolean.valueOf(ConfigManager.store.getTyped(AbstractDeviceLibrary.stringTable[14],
				Keys.DEFAULT_SERIAL_ENABLED, KeyType.DEVICE));   
        batteryEnabled = Boolean.valueOf(ConfigManager.store.getTyped(AbstractDeviceLibrary.stringTable[20], 
				Keys.DEFAULT_BATTERY_ENABLED, KeyType.DEVICE));
		return true;
	}
	
}
