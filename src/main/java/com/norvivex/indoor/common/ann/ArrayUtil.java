/*
 * Converts lists of Number into primitive int, double and two-dimensional double arrays, turning
 * null elements into 0; any other non-Number element throws ClassCastException.
 */
package com.norvivex.indoor.common.ann;

import java.util.List;

public class ArrayUtil {

    public static int[] toIntegerArray(List list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i) != null ? ((Number) list.get(i)).intValue() : 0;
        }
        return result;
    }

    public static double[] toDoubleArray(List list) {
        double[] result = new double[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i) != null ? ((Number) list.get(i)).doubleValue() : 0;
        }
        return result;
    }

    public static double[][] toDoubleArray2D(List list) {
        int i_count = list.size();
        // Width comes from the first row and is used only for null rows; non-null rows keep their
        // own length. Example: [[1,2],null] gives {{1,2},{0,0}}.
        int j_count = list.size() > 0 ? ((List) list.get(0)).size() : 0;
        double[][] result = new double[i_count][j_count];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i) != null ? toDoubleArray((List) list.get(i)) : new double[j_count];
        }
        return result;
    }
}
