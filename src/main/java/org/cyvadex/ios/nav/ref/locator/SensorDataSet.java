package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.data.AccelerationData;
import org.cyvadex.ios.nav.data.GyroData;
import org.cyvadex.ios.nav.data.MFSData;
import org.cyvadex.ios.common.Clock;

/**
 * Wraps one or more motion sensor records.
 */
public final class SensorDataSet extends TimedRecord {

    /**
     * The samples.
     */
    public final SensorSample[] samples;
    /**
     * The sensor type.
     */
    public final SensorType sensorType;
    
    /**
     * Wraps one or more acceleration sensor records.
     * @param data the data sample
     */
    public SensorDataSet(AccelerationData[] data) {
        this(data, Clock.now());
    }
    
    /**
     * Wraps one or more acceleration sensor records.
     * @param data the data sample
     * @param ms the time stamp in ms
     */
    public SensorDataSet(AccelerationData[] data, long ms) {
        super(ms);
        this.sensorType = SensorType.ACCELERATION_SENSOR;
        this.samples = new SensorSample[data.length];
        for(int i = 0; i < samples.length; ++i) {
            samples[i] = new SensorSample(
                    data[i].getTime(), data[i].getValues());
        }
    }
    
    /**
     * Wraps one or more gyroscope sensor records.
     * @param data the data sample
     */
    public SensorDataSet(GyroData[] data) {
        this(data, Clock.now());
    }
    
    /**
     * Wraps one or more gyroscope sensor records.
     * @param data the data sample
     * @param ms the time stamp in ms
     */
    public SensorDataSet(GyroData[] data, long ms) {
        super(ms);
        this.sensorType = SensorType.GYROSCOPE_SENSOR;
        this.samples = new SensorSample[data.length];
        for(int i = 0; i < samples.length; ++i) {
            samples[i] = new SensorSample(
                    data[i].getTime(), data[i].getValues());
        }
    }
    
    /**
     * Wraps one or more magnetic field sensor records.
     * @param data the data sample
     */
    public SensorDataSet(MFSData[] data) {
        this(data, Clock.now());
    }
    
    /**
     * Wraps one or more magnetic field sensor records.
     * @param data the data sample
     * @param ms the time stamp in ms
     */
    public SensorDataSet(MFSData[] data, long ms) {
        super(ms);
        this.sensorType = SensorType.MAGNETIC_FIELD_SENSOR;
        this.samples = new SensorSample[data.length];
        for(int i = 0; i < samples.length; ++i) {
            samples[i] = new SensorSample(
                    data[i].getTime(),
                    data[i].getValues());
        }
    }
    
    /**
     * Gets the session samples.
     * @return the sample array
     */
    public SensorSample[] getSamples() {
        return this.samples;
    }
    
    /**
     * Gets the instrument type.
     * @return the sensor type
     */
    public SensorType getSensorType() {
        return this.sensorType;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(strings)
        .append(" ").append(getStartMillis())
        .append(" ").append(sensorType.name()).append(" ")
        .append("").append(samples.length).append("");
        sb.append("\n");
        for(int i = 0; i < samples.length; ++i) {
            sb.append("").append(i + 1).append("")
                .append(" ").append(samples[i].getTime())
                .append(" ").append(samples[i].getX())
                .append(" ").append(samples[i].getY())
                .append(" ").append(samples[i].getZ())
                .append(" ");
            sb.append("\n");
        }
        return sb.toString();
    }
    
    public static final String strings;
    static {
        char[] a;
        int n;
        char c;
        String stringBuilder;
        stringBuilder = "";
        for(a = stringBuilder.toCharArray(), n = 0;
                n < a.length; ++n) {
            int n2;
            c = a[n];
            n2 = n % 5;
            a[n] = (char)(c ^ (n2 != 0
                    ? n2 != 1
                            ? n2 != 2
                                    ? n2 != 3 ? 8 : 64 : 123 : 92 : 85));
        }
        strings = new String(a).intern();
    }
}
