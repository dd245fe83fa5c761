package org.cyvadex.ios.nav.tool;

public class DoubleBuffer {

	/** Value pairs */
	public double[] first;

	public double[] second;

	public double[] third;

	/** Reference to the config used on this buffer */
	public final AppConfig owner;

	public double weight;

	public DoubleBuffer(AppConfig ref) {
		owner = ref;
		first = new double[2];
		second = new double[2];
		third = new double[2];
	}
}
