/*
 * Returns a new array with the same values as the input, unchanged.
 */
package com.norvivex.indoor.common.ann;

public class InputLayer {

    public double[] getOutput(double[] input) {
        double[] result = new double[input.length];
        System.arraycopy(input, 0, result, 0, input.length);
        return result;
    }
}
