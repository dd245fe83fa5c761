/*
 * Sets a TextView's text size in sp after dividing the value by display density; at density 2, 32
 * becomes 16.
 */
package com.norvivex.flex.utils;

import android.widget.TextView;

public class TextViewUtils {

    public static void setTextSize(TextView tv, float sizeInDp) {
        float scale = tv.getContext().getResources().getDisplayMetrics().density;
        tv.setTextSize(sizeInDp / scale);
    }

}
