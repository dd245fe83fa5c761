/*
 * Holds one progress report or the final result of a sensor check. Every field except errorCode is
 * marked @Expose(serialize = false), and errorCode is mapped to the "errorCode" JSON name.
 */
package com.norvivex.flex.loneworker.mvp.tests.beans

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class TestResult(
        @Expose(serialize = false)
        val step: SensorCheckStep,
        @Expose(serialize = false)
        var inProgress: Boolean,
        @SerializedName("errorCode")
        var errorCode: Int,
        @Expose(serialize = false)
        var progress: Int,
        @Expose(serialize = false)
        var hint: String
) {

    /**
     * Builds a finished result with the given error code, no progress and an empty hint.
     */
    constructor(step: SensorCheckStep, errorCode: Int) : this(step, false, errorCode, 0, "")

    constructor(step: SensorCheckStep, errorCode: Int, hint: String) : this(step, false, errorCode, 0, hint)

    /**
     * Builds an in-progress report with errorCode 0, progress 0 and the given hint.
     */
    constructor(step: SensorCheckStep, hint: String) : this(step, true, 0, 0, hint)

}
