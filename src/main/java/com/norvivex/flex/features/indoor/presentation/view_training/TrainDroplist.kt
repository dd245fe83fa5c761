/*
 * Adds show/hide switches for the drop-list panel's action button, undo button and hint text;
 * hidden widgets are set to GONE, so they take no layout space.
 */
package com.norvivex.flex.features.indoor.presentation.view_training

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.norvivex.flex.features.indoor.presentation.ui_blocks.view_panel.IndoorDropList

class TrainDroplist(ctx:Context?, attrs:AttributeSet?) : IndoorDropList(ctx,attrs) {


    fun toggleActionButton( show:Boolean, label:Int, enabled:Boolean = true) {
        if (show) {
            // A label of zero or less skips the resource lookup and shows empty text.
            labelBtn.text = if (label >0) labelBtn.resources.getString(label) else ""
            labelBtn.visibility = View.VISIBLE
            labelBtn.isEnabled = enabled
        } else {
            labelBtn.visibility = View.GONE
            // The enabled flag is applied even while hiding, so the hidden button keeps the state
            // passed here.
            labelBtn.isEnabled = enabled
        }
    }

    fun toggleUndoButton(show:Boolean) {
        undoBtn.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun toggleHintText(show:Boolean, label:Int) {
        if (show) {
            // A non-positive label makes the receiver null, so the elvis falls back to empty text;
            // getText keeps any styling in the resource.
            descrText.text = (if (label >0) resources else null)?.getText(label)?:""
            descrText.visibility = View.VISIBLE
        } else {
            descrText.visibility = View.GONE
        }
    }

}
