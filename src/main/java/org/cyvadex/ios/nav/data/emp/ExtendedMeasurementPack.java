package org.cyvadex.ios.nav.data.emp;

import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.DeviceInfoData;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.data.INSData;
import org.cyvadex.ios.nav.data.MotionData;
import org.cyvadex.ios.nav.data.ProcessingData;
import org.cyvadex.ios.nav.data.SiteLocalData;
import org.cyvadex.ios.nav.data.WLANData;
import org.cyvadex.ios.nav.tool.trailrecorder.MotionFlagMeasurementPack;

/**
 * A WLAN measurement pack with the other data taken with it: the WLAN scan as data, a GPS fix, inertial sensor
 * statistics, the position in the site's frame, the motion and processing state and the device information.
 */
public class ExtendedMeasurementPack extends MotionFlagMeasurementPack {

	public static final long serialVersionUID = 1L;

	public WLANData wlanData;
	public GPSData gpsData;
	public INSData insData;
	public SiteLocalData siteLocalData;
	public MotionData motionData;
	public ProcessingData processingData;
	public DeviceInfoData deviceInfoData;

	public ExtendedMeasurementPack() {
	}

	public ExtendedMeasurementPack(MotionFlagMeasurementPack pack) {
		super(pack);
	}

	/** Keeps the data as the part of the pack its type belongs to; null is ignored. */
	public void setData(Data data) {
		if (data instanceof WLANData) {
			wlanData = (WLANData) data;
		} else if (data instanceof GPSData) {
			gpsData = (GPSData) data;
		} else if (data instanceof INSData) {
			insData = (INSData) data;
		} else if (data instanceof SiteLocalData) {
			siteLocalData = (SiteLocalData) data;
		} else if (data instanceof MotionData) {
			motionData = (MotionData) data;
		} else if (data instanceof ProcessingData) {
			processingData = (ProcessingData) data;
		} else if (data instanceof DeviceInfoData) {
			deviceInfoData = (DeviceInfoData) data;
		}
	}

	public WLANData getWLANData() {
		return wlanData;
	}

	public void setWlanData(WLANData data) {
		wlanData = data;
	}

	public GPSData getGpsData() {
		return gpsData;
	}

	public GPSData getGPSData() {
		return gpsData;
	}

	public void setGpsData(GPSData data) {
		gpsData = data;
	}

	public INSData getINSData() {
		return insData;
	}

	public void setInsData(INSData data) {
		insData = data;
	}

	public SiteLocalData getSiteLocalData() {
		return siteLocalData;
	}

	public SiteLocalData getSiteLocal() {
		return siteLocalData;
	}

	public SiteLocalData getLocalData() {
		return siteLocalData;
	}

	public void setSiteLocalData(SiteLocalData data) {
		siteLocalData = data;
	}

	public void setLocalData(SiteLocalData data) {
		siteLocalData = data;
	}

	public MotionData getMotionData() {
		return motionData;
	}

	public void setMotionData(MotionData data) {
		motionData = data;
	}

	public ProcessingData getProcessingData() {
		return processingData;
	}

	public void setProcessingData(ProcessingData data) {
		processingData = data;
	}

	public DeviceInfoData getStatusData() {
		return deviceInfoData;
	}

	public void setDeviceInfoData(DeviceInfoData data) {
		deviceInfoData = data;
	}

	/** The parts a copy of the pack takes over: GPS fix, sensor statistics, site position and device information. */
	public GPSData getAttributes() {
		return gpsData;
	}

	public INSData getProperties() {
		return insData;
	}

	public SiteLocalData getExtras() {
		return siteLocalData;
	}

	public DeviceInfoData getDetails() {
		return deviceInfoData;
	}
}
