/*
 * Exposes whether training is enabled as a Boolean stream, alongside a stop call.
 */
package com.norvivex.flex.features.indoor.use_cases.interfaces

import io.reactivex.Observable

interface TrainingEnabledCase {

    fun trainingEnabled(): Observable<Boolean>

    fun stop()
}
