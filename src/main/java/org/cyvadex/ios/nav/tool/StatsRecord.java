package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.startup.AbstractService;

public class StatsRecord implements Comparable, java.io.Serializable {
	/** Mean values for X/Y/Z axis */
	public static int flowFlag;

	public float xMean = 0f;

	public float yMean = 0f;

	public float zMean = 0f;

	/** Standard deviation for X/Y/Z axis */
	public float xStd = 0f;

	public float yStd = 0f;

	public float zStd = 0f;

	/** Min/Max range values for X/Y/Z axis */
	public float xRange = 0f;

	public float yRange = 0f;

	public float zRange = 0f;

	/** Sums for X/Y/Z axis */
	public float xSum = 0f;

	public float ySum = 0f;

	public float zSum = 0f;

	/** Weight of this sample */
	public float weight = 0f;

	/** Name of this sample */
	public String name = null;

	/** Annotation for this sample */
	public String label = null;

	public StatsRecord(float xMean, float yMean, float zMean, float xStd,
			float yStd, float zStd, float xRange, float yRange, float zRange,
			float xSum, float ySum, float zSum, float weight, String name,
			String label) {
		this.xMean = xMean;
		this.yMean = yMean;
		this.zMean = zMean;
		this.xStd = xStd;
		this.yStd = yStd;
		this.zStd = zStd;
		this.xRange = xRange;
		this.yRange = yRange;
		this.zRange = zRange;
		this.xSum = xSum;
		this.ySum = ySum;
		this.zSum = zSum;
		this.weight = weight;
		this.name = name;
		this.label = label;
		if(AbstractService.instanceCount!=0)instanceCount++;
	}

	private boolean matchesStd(float[] values) {
		return ((getXMean() == values[0]) && (getYMean() == values[1]) && (getZMean() == values[2]));
	}

	private boolean matchesMean(float[] values) {
		return ((getXStd() == values[0]) && (getYStd() == values[1]) && (getZStd() == values[2]));
	}

	private boolean matchesRange(float[] values) {
		return ((getXRange() == values[0]) && (getYRange() == values[1]) && (getZRange() == values[2]));
	}

	public float getXStd() {
		return xStd;
	}

	/**
	 * @return Returns the yStd.
	 */
	public float getYStd() {
		return yStd;
	}

	/**
	 * @return Returns the zStd.
	 */
	public float getZStd() {
		return zStd;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object other) {
		StatsRecord otherRecord = (StatsRecord) other;
		return (matchesStd(new float[] { otherRecord.getXMean(),
				otherRecord.getYMean(), otherRecord.getZMean() }) && matchesMean(new float[] {
				otherRecord.getXStd(), otherRecord.getYStd(), otherRecord.getZStd() }) && matchesRange(new float[] {
				otherRecord.getXRange(), otherRecord.getYRange(), otherRecord.getZRange() })) ? 0 : 1;
	}

	/**
	 * @return Returns the xMean.
	 */
	public float getXMean() {
		return xMean;
	}

	/**
	 * @return Returns the yMean.
	 */
	public float getYMean() {
		return yMean;
	}

	/**
	 * @return Returns the zMean.
	 */
	public float getZMean() {
		return zMean;
	}

	public static final String[] constants = new String[] {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
	};

	/**
	 * Removes the XOR mask from a stored string constant
	 * 
	 * @param masked
	 *            masked form of the constant
	 * 
	 * @return the plain constant
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int idx = 0; chars.length > idx; idx++) {
			int key;
			switch (idx % 5) {
			case 0:
				key = 92;
				break;
			case 1:
				key = 125;
				break;
			case 2:
				key = 10;
				break;
			case 3:
				key = 79;
				break;
			default:
				key = 52;
				break;
			}
			chars[idx] = (char) (chars[idx] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * @return Returns the label.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the xRange.
	 */
	public float getXRange() {
		return xRange;
	}

	/**
	 * @return Returns the yRange.
	 */
	public float getYRange() {
		return yRange;
	}

	/**
	 * @return Returns the zRange.
	 */
	public float getZRange() {
		return zRange;
	}

	/**
	 * @return Returns the weight.
	 */
	public float getWeight() {
		return weight;
	}

	/**
	 * @return Returns the xSum.
	 */
	public float getXSum() {
		return xSum;
	}

	/**
	 * @return Returns the ySum.
	 */
	public float getYSum() {
		return ySum;
	}

	/**
	 * @return Returns the zSum.
	 */
	public float getZSum() {
		return zSum;
	}

	@Override
	public String toString() {
		String result = "" + name + " " + label + " "
				+ constants[1] + xMean + "" + yMean + "" + zMean
				+ constants[6] + constants[3] + xStd + "" + yStd + ""
				+ zStd + constants[6] + constants[0] + xRange + ""
				+ yRange + "" + zRange + constants[6] + constants[2]
				+ xSum + "" + ySum + "" + zSum + constants[6] + constants[4]
				+ weight + constants[5];
		if(instanceCount!=0)AbstractService.instanceCount++;
		return result;
	}
	public static int instanceCount=0;
}
