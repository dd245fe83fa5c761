/*
 * RxJava error consumer that first logs the throwable's message at error level and then passes the
 * throwable to a new CrashSilentHandler.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.utils.CrashSilentHandler

import io.reactivex.functions.Consumer

object EmergencyCallFeature_SendNewEmergency_3 : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Logger.e { EmergencyCallFeature_SendNewEmergency_3_1(throwable).invoke() }
        CrashSilentHandler(throwable)
    }
}
