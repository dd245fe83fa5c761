/*
 * Stores an x, y position and when it was taken; setCurrentTime restamps it with the system clock
 * and returns the new value.
 */
package com.norvivex.flex.features.indoor.use_cases

class Checkpoint(val x: Float, val y: Float, time: Long = -1) {
    // -1 means "use the current time"
    var timeStamp: Long = if (time == -1L) setCurrentTime() else time
        private set

    fun setCurrentTime(): Long {
        timeStamp = System.currentTimeMillis()
        return timeStamp
    }
}
