/*
 * Maps an emergency code to true only when it equals the string "1", which ConstantOneMapper
 * emits.
 */
package com.norvivex.flex.features.emergency

import android.text.TextUtils

import io.reactivex.functions.Function

object EqualsOneMapper : Function<String, Boolean> {

    override fun apply(emergencyCode: String): Boolean {
        return TextUtils.equals(emergencyCode, "1")
    }
}
