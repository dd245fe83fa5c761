/*
 * Passes only emergency events whose active flag is set through an RxJava filter.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData

import io.reactivex.functions.Predicate

object ActiveEventPredicate : Predicate<EmergencyEventData> {

    override fun test(eventData: EmergencyEventData): Boolean {
        // A null active flag throws instead of counting as inactive.
        return eventData.active!!
    }
}
