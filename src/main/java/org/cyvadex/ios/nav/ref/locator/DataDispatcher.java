/*
 * Pulls sensor samples from a single attached input, either a recorder or a positioning device,
 * and forwards each sensor type to the sink as its own SensorDataSet. Attaching one input clears
 * the other, so one update call drains at most one of them. Each update first drains the recorder
 * and then reads the device's pack. A pack equal to the one seen on the previous call is not sent
 * again.
 */
package org.cyvadex.ios.nav.ref.locator;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.nav.data.AccelerationData;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.DataType;
import org.cyvadex.ios.nav.data.GyroData;
import org.cyvadex.ios.nav.data.MFSData;
import org.cyvadex.ios.nav.data.emp.ExtendedMeasurementPack;
import org.cyvadex.ios.nav.data.emp.ExtendedMeasurementPack_Container;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.tool.SensorRecorder;

public class DataDispatcher {

	/**
	 * Receives every non-empty batch; it is fixed for the dispatcher's lifetime.
	 */
	public final LocatorSource sink;
	public WifiPositioner device;
	public SensorRecorder tool;

	/**
	 * Packs from consecutive updates are compared with equals so an unchanged pack is not
	 * re-dispatched.
	 */
	public ExtendedMeasurementPack currentPack;
	public ExtendedMeasurementPack lastPack;

	public DataDispatcher(LocatorSource sink) {
		this.sink = sink;
	}
	
	/**
	 * A null device is refused with false and leaves the current input in place.
	 */
	public final boolean setDevice(WifiPositioner device) {
		if (device != null) {
			this.device = device;
			tool = null;
			return true;
		}
		return false;
	}
	
	public final boolean setTool(SensorRecorder tool) {
		if (tool != null) {
			this.tool = tool;
			device = null;
			return true;
		}
		return false;
	}
	
	public final void update() {
		dispatchTool();
		dispatchPack();
	}

	private void dispatchTool() {
		if (tool != null) {
			// The order is acceleration, then magnetic field, then gyro, and null or empty batches
			// are skipped, so the sink never receives an empty set.
			AccelerationData[] a = tool.takeAccelerations();
			if (a != null && a.length > 0) {
				sink.process(new SensorDataSet(a));
			}
			MFSData[] m = tool.takeMfs();
			if (m != null && m.length > 0) {
				sink.process(new SensorDataSet(m));
			}
			GyroData[] g = tool.takeGyros();
			if (g != null && g.length > 0) {
				sink.process(new SensorDataSet(g));
			}
		}
	}

	private void dispatchPack() {
		if (device != null) {
			currentPack = device.tryStop();
			// lastPack is replaced after the comparison whether or not anything was sent.
			if (!currentPack.equals(lastPack)) {
				AccelerationData[] a = extractAcceleration(currentPack);
				if (a != null && a.length > 0) {
					sink.process(new SensorDataSet(a));
				}
				MFSData[] m = extractMfs(currentPack);
				if (m != null && m.length > 0) {
					sink.process(new SensorDataSet(m));
				}
				GyroData[] g = extractGyro(currentPack);
				if (g != null && g.length > 0) {
					sink.process(new SensorDataSet(g));
				}
			}
			lastPack = currentPack;
		}
	}

	/**
	 * Only container packs expose a data list, and any other pack yields null, which the callers
	 * treat like an empty batch. Items are matched by DataType and cast, keeping list order, so
	 * three gyro items and two acceleration items yield an array of the two acceleration items.
	 */
	private AccelerationData[] extractAcceleration(ExtendedMeasurementPack pack) {
		if (pack instanceof ExtendedMeasurementPack_Container) {
			final List<Data> dataList = ((ExtendedMeasurementPack_Container) pack)
					.getDataList();
			final List<AccelerationData> a = new ArrayList<AccelerationData>();
			for (Data d : dataList) {
				if (d.getDataType() == DataType.ACCELERATION) {
					a.add((AccelerationData) d);
				}
			}
			return a.toArray(new AccelerationData[a.size()]);
		}
		return null;
	}

	/**
	 * Same filtering as for acceleration, keeping DataType.GYRO items.
	 */
	private GyroData[] extractGyro(ExtendedMeasurementPack pack) {
		if (pack instanceof ExtendedMeasurementPack_Container) {
			final List<Data> dataList = ((ExtendedMeasurementPack_Container) pack)
					.getDataList();
			final List<GyroData> g = new ArrayList<GyroData>();
			for (Data d : dataList) {
				if (d.getDataType() == DataType.GYRO) {
					g.add((GyroData) d);
				}
			}
			return g.toArray(new GyroData[g.size()]);
		}
		return null;
	}

	/**
	 * Same filtering as for acceleration, keeping DataType.MFS items.
	 */
	private MFSData[] extractMfs(ExtendedMeasurementPack pack) {
		if (pack instanceof ExtendedMeasurementPack_Container) {
			final List<Data> dataList = ((ExtendedMeasurementPack_Container) pack)
					.getDataList();
			final List<MFSData> mfs = new ArrayList<MFSData>();
			for (Data d : dataList) {
				if (d.getDataType() == DataType.MFS) {
					mfs.add((MFSData) d);
				}
			}
			return mfs.toArray(new MFSData[mfs.size()]);
		}
		return null;
	}
}
