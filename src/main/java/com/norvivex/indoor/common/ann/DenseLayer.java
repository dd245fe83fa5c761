/*
 * One fully connected layer: neuron i takes row weights[i] and biases[i], so both need at least
 * neuron_count entries, and getOutput returns one value per neuron from the same input.
 */
package com.norvivex.indoor.common.ann;

public class DenseLayer {
    public final DenseNeuron[] neurons;

    public DenseLayer(int neuron_count, double[][] weights, double[] biases, ActivationFunction activation_function) {
        neurons = new DenseNeuron[neuron_count];
        for (int i = 0; i < neuron_count; i++) {
            neurons[i] = new DenseNeuron(weights[i], biases[i], activation_function);
        }
    }

    public double[] getOutput(double[] input) {
        double[] result = new double[neurons.length];
        for (int i = 0; i < neurons.length; i++) {
            result[i] = neurons[i].getOutput(input);
        }
        return result;
    }
}
