/*
 * Computes activation(sum of weights[i]*input[i] plus bias); input must be at least as long as
 * weights, and extra inputs are ignored.
 */
package com.norvivex.indoor.common.ann;

public class DenseNeuron {
    public final double[] weights;
    public final double bias;
    public final ActivationFunction activationFunction;

    public DenseNeuron(double[] weights, double bias, ActivationFunction activation_function) {
        this.weights = weights;
        this.bias = bias;
        this.activationFunction = activation_function;
    }

    public double getOutput(double[] input) {
        double sum = 0;
        // Example: weights {0.5,-1}, input {2,1} and bias 0.5 give a sum of 0.5, which tanh turns
        // into about 0.462.
        for (int i = 0; i < weights.length; i++) {
            sum += weights[i] * input[i];
        }
        sum += bias;
        return activationFunction.getOutput(sum);
    }
}
