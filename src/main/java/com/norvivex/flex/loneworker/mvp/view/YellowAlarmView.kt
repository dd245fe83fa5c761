/*
 * View contract for a timed yellow alarm: tick() passes the time, and setState() takes one of the
 * two constants below.
 */
package com.norvivex.flex.loneworker.mvp.view

import com.norvivex.flex.utils.base.BaseView

interface YellowAlarmView : BaseView {

    fun tick(time: Long)

    fun setState(state: Int)

    companion object {

        const val STATE_START = 0
        const val STATE_TIMER = 1

    }

}
