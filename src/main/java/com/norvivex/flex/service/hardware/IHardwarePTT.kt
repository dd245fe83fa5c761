/*
 * Contract for a device PTT handler: key methods report consumption, and lifecycle hooks default
 * to no-ops.
 */
package com.norvivex.flex.service.hardware

import android.content.Context
import android.view.KeyEvent

interface IHardwarePTT {
    fun onCreate(ctx: Context) {}
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean
    fun onPause() {}
    fun onResume() {}
}
