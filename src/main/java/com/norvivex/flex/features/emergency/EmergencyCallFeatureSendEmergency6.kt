/*
 * RxJava error consumer that passes each throwable it receives to a new CrashSilentHandler and
 * returns nothing.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.flex.utils.CrashSilentHandler

import io.reactivex.functions.Consumer

object EmergencyCallFeature_SendEmergency_6 : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        CrashSilentHandler(throwable)
    }
}
