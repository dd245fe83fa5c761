package com.norvivex.flex.utils

import android.view.View

/**
 * To avoid double click on some button, sets timeout betweem two clicks.
 * Example:
 *      with(lowerButton) {
 *          setOnClickListener(RelaxedClickListener(1000) { doSomething() })
 *      }
*/
class RelaxedClickListener(val timeout: Long, val action: (View?) -> Unit): View.OnClickListener {
    private var lastClickTime: Long = 0

    override fun onClick(v: View?) {
        val currentTime = System.currentTimeMillis()
        if(currentTime - lastClickTime < timeout) {
            return
        }
        lastClickTime = currentTime
        action(v)
    }
}
