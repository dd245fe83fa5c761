/*
 * Maps a neuron's weighted sum plus bias to its output value.
 */
package com.norvivex.indoor.common.ann;

public interface ActivationFunction {
    double getOutput(double x);
}
