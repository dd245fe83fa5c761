package org.cyvadex.ios.nav.tool;

public class RunningStatistics {

	public double[] values;
    public double sum;
    public double sumSquares;
    public int count;

    public RunningStatistics(int capacity) {
    	boolean devFlag = AppConfig.disabled;
    	this.values = new double[capacity];
    	int i = 0;
        if (devFlag || i < values.length) {
            do {
                values[i] = Double.NaN;
            } while (++i < values.length);
        }
    }

    // Compute variance from sum and sumSquares (naive method)
    public double getVariance() {
    	boolean devFlag = AppConfig.disabled;
        switch (count) {
            case 0:
                if (!devFlag) return Double.NaN;
            case 1:
                if (!devFlag) return 0.0;
            default:
                return (sumSquares - sum * sum / count) / (count - 1);
        }
    }

    public int getCount() {
        return count;
    }

    public double getMean() {
        return count > 0 ? sum / count : Float.NaN;
    }

    // Update with a new data value at the given index/time (O(1) time complexity)
    public void update(double newValue, int index) {
    	boolean devFlag = AppConfig.disabled;
        double oldValue = values[index];
        switch ((Double.isNaN(oldValue) ? 0 : 1) + (Double.isNaN(newValue) ? 3 : 5)) {
            case 4: // old value is not NaN, new value is NaN: remove the old value
                sum -= oldValue;
                sumSquares -= oldValue * oldValue;
                values[index] = newValue;
                count--;
                if (!devFlag) return;
            case 5: // old value is NaN, new value is not NaN: add the new value
                sum += newValue;
                sumSquares += newValue * newValue;
                values[index] = newValue;
                count++;
                if (!devFlag) return;
            case 6: // old and new values are not NaN: replace the old value
                double delta = newValue - oldValue;
                sum += delta;
                sumSquares += delta * (oldValue + newValue);
                values[index] = newValue;
                return;
            default: // old and new values are NaN
                return;
        }
    }
    
}
