/*
 * Turns a map of beacon codes to signal readings into a three-value position using a model
 * description. predict builds an input vector with one slot per known beacon and min-max scales
 * it. It runs the vector through IndoorNeuralNetwork, maps the first two outputs back through the
 * XY range and the third through the Z range, and clamps negatives to zero. The ranges and the
 * beacon index table are read once in the constructor.
 */
package com.norvivex.indoor.common.ann;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndoorLocator {

    public final IndoorNeuralNetwork indoorNeuralNetwork;
    /**
     * Maps each beacon code to its slot in the input vector; the values must be distinct and lie
     * in 0..size-1, or buildPredictData overwrites slots or goes out of bounds.
     */
    public final Map<String, Integer> beaconCodeIndexes = new HashMap<>();

    public final double inputMinValue;
    public final double inputMaxValue;
    public final double outputXYMinValue;
    public final double outputXYMaxValue;
    public final double outputZMinValue;
    public final double outputZMaxValue;

    /**
     * model_info also feeds the network, so it needs "layers" as well as "beacon_code_indexes"; a
     * missing index becomes 0, and so does a missing range bound.
     */
    public IndoorLocator(Map model_info) {
        indoorNeuralNetwork = new IndoorNeuralNetwork(model_info);

        Map beaconCodes = (Map) model_info.get("beacon_code_indexes");
        for (Object beaconCode : beaconCodes.keySet()) {
            beaconCodeIndexes.put(
                    (String) beaconCode,
                    getIntOrDefault(beaconCodes, (String) beaconCode, 0)
            );
        }

        inputMinValue = getDoubleOrDefault(model_info, "input_data_min_value", 0);
        inputMaxValue = getDoubleOrDefault(model_info, "input_data_max_value", 0);

        outputXYMinValue = getDoubleOrDefault(model_info, "output_data_xy_min_value", 0);
        outputXYMaxValue = getDoubleOrDefault(model_info, "output_data_xy_max_value", 0);

        outputZMinValue = getDoubleOrDefault(model_info, "output_data_z_min_value", 0);
        outputZMaxValue = getDoubleOrDefault(model_info, "output_data_z_max_value", 0);
    }

    public double[] predict(Map<String, Double> beaconSignals) {
        double[] inputData = buildPredictData(beaconSignals);
        inputData = normalizeData(inputData, inputMinValue, inputMaxValue);

        double[] outputData = indoorNeuralNetwork.predict(inputData);
        outputData = denormalizePredictedData(outputData, outputXYMinValue, outputXYMaxValue, outputZMinValue, outputZMaxValue);
        return postProcessPredictedData(outputData);
    }

    /**
     * Readings of beacons absent from beaconSignals, and readings of exactly 0, stay 0 and are
     * skipped by the power step. Example: readings -70 and -80 become 1e-7 and 1e-8, sum 1.1e-7,
     * giving about 0.909 and 0.091.
     */
    private double[] buildPredictData(Map<String, Double> beaconSignals) {
        double[] result = new double[beaconCodeIndexes.size()];
        Arrays.fill(result, 0);

        for (String beaconCode : beaconCodeIndexes.keySet()) {
            if (beaconSignals.containsKey(beaconCode)) {
                result[beaconCodeIndexes.get(beaconCode)] = beaconSignals.get(beaconCode);
            }
        }

        for (int i = 0; i < result.length; i++) {
            if (result[i] != 0) {
                result[i] = Math.pow(10, (result[i] / 10));
            }
        }

        double signalSum = 0.0;
        for (double signal : result) {
            signalSum += signal;
        }

        // When every slot is 0 the sum is 0, so the vector stays all zeros instead of dividing by
        // zero.
        for (int i = 0; i < result.length; i++) {
            result[i] = signalSum != 0 ? result[i] / signalSum : 0;
        }

        return result;
    }

    /**
     * Equal bounds, including both defaulting to 0, give 0.5 everywhere instead of dividing by
     * zero. Example: min 0, max 0.5 and value 0.25 give 0.5.
     */
    private double[] normalizeData(double[] data, double minValue, double maxValue) {
        double[] result = new double[data.length];
        if (minValue == maxValue) {
            Arrays.fill(result, 0.5);
        } else {
            for (int i = 0; i < data.length; i++) {
                result[i] = (data[i] - minValue) / (maxValue - minValue);
            }
        }
        return result;
    }

    /**
     * Needs at least three network outputs, and extra ones are dropped. Example: an output of 0.5
     * with an XY range of 0 to 20 gives 10.
     */
    private double[] denormalizePredictedData(
            double[] data,
            double outputXYMinValue, double outputXYMaxValue,
            double outputZMinValue, double outputZMaxValue) {
        double[] result = new double[3];
        result[0] = data[0] * (outputXYMaxValue - outputXYMinValue) + outputXYMinValue;
        result[1] = data[1] * (outputXYMaxValue - outputXYMinValue) + outputXYMinValue;
        result[2] = data[2] * (outputZMaxValue - outputZMinValue) + outputZMinValue;
        return result;
    }

    private double[] postProcessPredictedData(double[] data) {
        // Negative coordinates are clamped, so -0.3 becomes 0 while 2.1 stays 2.1.
        return new double[]{Math.max(data[0], 0), Math.max(data[1], 0), Math.max(data[2], 0)};
    }

    /**
     * Returns the default when the key is missing or mapped to null; any non-Number value throws
     * ClassCastException.
     */
    private double getDoubleOrDefault(Map map, String key, double default_value) {
        return map.get(key) != null ? ((Number) map.get(key)).doubleValue() : default_value;
    }

    private double getDoubleOrDefault(List list, int i, double default_value) {
        return list.get(i) != null ? ((Number) list.get(i)).doubleValue() : default_value;
    }

    private int getIntOrDefault(Map map, String key, int default_value) {
        return map.get(key) != null ? ((Number) map.get(key)).intValue() : default_value;
    }

    private int getIntOrDefault(List list, int i, int default_value) {
        return list.get(i) != null ? ((Number) list.get(i)).intValue() : default_value;
    }
}
