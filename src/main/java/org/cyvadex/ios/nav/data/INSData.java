package org.cyvadex.ios.nav.data;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.nav.tool.StatsRecord;

/** The statistics records an inertial sensor delivered, with the sensor's name, label and type. */
public class INSData extends Data {

	public static final long serialVersionUID = 1L;

	public final List<StatsRecord> records = new ArrayList<StatsRecord>();
	public int count;
	public int recordCount;
	public String label;
	public String name;
	public short type;
	public String sensorId;
	public String sensorType;
	public short sampleRate;

	public INSData() {
		super(DataType.INS);
		setTimeStamp(System.currentTimeMillis());
	}

	public void addRecord(StatsRecord record) {
		records.add(record);
	}

	public int getSampleCount() {
		return records.size();
	}

	public StatsRecord[] getStats() {
		return records.toArray(new StatsRecord[records.size()]);
	}

	/** One sample a record: the mean acceleration, and the range of the first axis as magnetic reading. */
	public org.cyvadex.ios.nav.tool.InertialSample[] getSamples() {
		org.cyvadex.ios.nav.tool.InertialSample[] samples = new org.cyvadex.ios.nav.tool.InertialSample[records.size()];
		for (int i = 0; i < samples.length; i++) {
			StatsRecord r = records.get(i);
			samples[i] = new org.cyvadex.ios.nav.tool.InertialSample(r.getXMean(), r.getYMean(), r.getZMean(), r.getXRange());
		}
		return samples;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(short type) {
		this.type = type;
	}

	public void setSensorId(String sensorId) {
		this.sensorId = sensorId;
	}

	public void setSensorType(String sensorType) {
		this.sensorType = sensorType;
	}

	public void setSampleRate(short sampleRate) {
		this.sampleRate = sampleRate;
	}

	public long getTimestamp() {
		return getTimeStamp();
	}

	/** Steps counted, heading and distance walked, as the pack dump prints them. */
	public int stepCount;
	public float heading, distance;

	public int getStepCount() {
		return stepCount;
	}

	public float getHeading() {
		return heading;
	}

	public float getDistance() {
		return distance;
	}
}
