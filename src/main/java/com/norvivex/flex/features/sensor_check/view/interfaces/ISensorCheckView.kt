package com.norvivex.flex.features.sensor_check.view.interfaces

/**
 * The sensor check screen: shows the test (0) or the result (1) fragment, and closes.
 */
interface ISensorCheckView {
    fun setCurrentFragment(newFragment: Int?)
    fun finish(code: Int?)
}
