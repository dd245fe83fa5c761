/*
 * Own positions come wrapped in InResult, both as a stream and as the synchronous
 * lastKnownOwnPosition, while others' positions arrive as a plain stream; clearErrorState comes
 * from ErrorStateClearable.
 */
package com.norvivex.flex.features.indoor.presentation.interfaces

import com.norvivex.flex.features.indoor.common_entities.InResult
import com.norvivex.flex.features.indoor.common_entities.IndoorPositionContentCover
import io.reactivex.Observable

interface UserLocatingCase : ErrorStateClearable {

    /**
     * @return последнюю известную собственную позицию
     */
    val lastKnownOwnPosition: InResult<IndoorPositionContentCover>

    fun getOthersPositions(): Observable<IndoorPositionContentCover>

    fun getOwnPositions(): Observable<InResult<IndoorPositionContentCover>>

    fun stopUpdates()
}
