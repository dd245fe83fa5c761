package com.norvivex.indoor.common.ann;

import static org.junit.Assert.assertArrayEquals;

import com.google.gson.Gson;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class IndoorLocatorTest {

    // Two beacons, an input layer, a noise layer and one Dense layer of three tanh neurons.
    private static final String MODEL = "{"
            + "\"beacon_code_indexes\": {\"A\": 0, \"B\": 1},"
            + "\"input_data_min_value\": 0, \"input_data_max_value\": 1,"
            + "\"output_data_xy_min_value\": 0, \"output_data_xy_max_value\": 50,"
            + "\"output_data_z_min_value\": 0, \"output_data_z_max_value\": 10,"
            + "\"layers\": ["
            + " {\"type\": \"Input\", \"output_shape\": [null, 2]},"
            + " {\"type\": \"GaussianNoise\", \"output_shape\": [null, 2]},"
            + " {\"type\": \"Dense\", \"output_shape\": [null, 3],"
            + "  \"weights\": [[1, 0], [0, 1], [-1, -1]], \"biases\": [0, 0, 0.5]}]}";

    private static IndoorLocator locator() {
        return new IndoorLocator(new Gson().fromJson(MODEL, Map.class));
    }

    @Test
    public void predictsPositionFromBeaconSignals() {
        Map<String, Double> signals = new HashMap<>();
        signals.put("A", -70.0);
        signals.put("B", -80.0);
        // -70 and -80 dB are 1e-7 and 1e-8: shares 10/11 and 1/11
        double a = 10.0 / 11, b = 1.0 / 11;
        double[] expected = {
                Math.tanh(a) * 50, Math.tanh(b) * 50, Math.max(0, Math.tanh(-a - b + 0.5) * 10)};
        assertArrayEquals(expected, locator().predict(signals), 1e-9);
    }

    @Test
    public void unknownBeaconsAreIgnoredAndMissingOnesAbsent() {
        Map<String, Double> signals = new HashMap<>();
        signals.put("A", -60.0);
        signals.put("X", -40.0);
        // A alone holds the whole share; z = tanh(-0.5) is negative and clamped to 0
        double[] expected = {Math.tanh(1) * 50, 0, 0};
        assertArrayEquals(expected, locator().predict(signals), 1e-9);
    }
}
