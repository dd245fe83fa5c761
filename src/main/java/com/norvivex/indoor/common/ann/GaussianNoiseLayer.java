/*
 * Returns a new array holding the same values as the input, leaving the input untouched.
 */
package com.norvivex.indoor.common.ann;

public class GaussianNoiseLayer {

    public double[] getOutput(double[] input) {
        double[] result = new double[input.length];
        System.arraycopy(input, 0, result, 0, input.length);
        return result;
    }
}
