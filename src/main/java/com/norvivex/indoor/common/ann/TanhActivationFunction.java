/*
 * Hyperbolic tangent activation, squashing any input into the range -1 to 1.
 */
package com.norvivex.indoor.common.ann;

public class TanhActivationFunction implements ActivationFunction {

    @Override
    public double getOutput(double x) {
        return Math.tanh(x);
    }
}
