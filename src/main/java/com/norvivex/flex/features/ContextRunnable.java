/*
 * A task that runs with an Android Context handed in at call time.
 */
package com.norvivex.flex.features;

import android.content.Context;

public interface ContextRunnable {
    void run(Context context);
}
