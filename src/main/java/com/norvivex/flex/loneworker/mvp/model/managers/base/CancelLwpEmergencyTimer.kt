/*
 * Declares a one-method contract whose implementers provide cancelLwpTimer, which takes no
 * arguments and returns nothing.
 */
package com.norvivex.flex.loneworker.mvp.model.managers.base

interface CancelLwpEmergencyTimer {
    fun cancelLwpTimer()
}
