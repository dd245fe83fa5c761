/*
 * Callback that calls startDetector on the LoneWorkerFeature it is given and returns Unit.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.flex.features.lone_worker.LoneWorkerFeature

object EmergencyCallFeature_SendNewEmergency_2_2 : Function1<LoneWorkerFeature, Unit> {
    override fun invoke(it: LoneWorkerFeature) {
        it.startDetector()
    }
}
