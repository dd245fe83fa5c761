/*
 * Holds a text view and its frame, showing the frame with a given string resource or removing it
 * from layout.
 */
package com.norvivex.flex.app.main

import android.widget.FrameLayout
import android.widget.TextView

class Warnings(
    val warningText: TextView,
    val warningFrame: FrameLayout
) : IWarnings {

    override fun showWarning(textResource: Int) {
        warningFrame.visibility = FrameLayout.VISIBLE
        warningText.setText(textResource)
    }

    override fun hideWarning() {
        warningFrame.visibility = FrameLayout.GONE
    }

}
