/*
 * Builds a fixed chain of layers from a model map and feeds an input vector through them in list
 * order, each layer's output becoming the next one's input. Each entry's "type" picks InputLayer,
 * GaussianNoiseLayer or DenseLayer, and every dense layer built here uses tanh.
 */
package com.norvivex.indoor.common.ann;

import java.util.List;
import java.util.Map;

public class IndoorNeuralNetwork {
    public final Object[] layers;

    public IndoorNeuralNetwork(Map neural_network_info) {
        List layers_info = (List) neural_network_info.get("layers");
        Object[] layers = new Object[layers_info.size()];

        for (int i = 0; i < layers_info.size(); i++) {
            Map layer_info = (Map) layers_info.get(i);
            // "output_shape" is converted for every layer, so each entry must carry it, though
            // only Dense layers use it.
            int[] output_shape = ArrayUtil.toIntegerArray((List) layer_info.get("output_shape"));
            String layer_type = (String) layer_info.get("type");

            Object layer = null;
            if (layer_type.equals("Input")) {
                layer = new InputLayer();
            } else if (layer_type.equals("GaussianNoise")) {
                layer = new GaussianNoiseLayer();
            } else if (layer_type.equals("Dense")) {
                // The second shape element sets the neuron count; "weights" needs one row per
                // neuron and "biases" one value per neuron.
                int number_of_neurons = output_shape[1];
                double[][] weights = ArrayUtil.toDoubleArray2D((List) layer_info.get("weights"));
                double[] biases = ArrayUtil.toDoubleArray((List) layer_info.get("biases"));
                layer = new DenseLayer(number_of_neurons, weights, biases, new TanhActivationFunction());
            }

            // An unrecognized type leaves a null slot, which predict passes over because null
            // matches no instanceof test.
            layers[i] = layer;
        }

        this.layers = layers;
    }

    public double[] predict(double[] input) {
        double[] result = input;
        for (Object layer : layers) {
            if (layer instanceof InputLayer) {
                result = ((InputLayer) layer).getOutput(result);
            } else if (layer instanceof GaussianNoiseLayer) {
                result = ((GaussianNoiseLayer) layer).getOutput(result);
            } else if (layer instanceof DenseLayer) {
                result = ((DenseLayer) layer).getOutput(result);
            }
        }
        return result;
    }
}
