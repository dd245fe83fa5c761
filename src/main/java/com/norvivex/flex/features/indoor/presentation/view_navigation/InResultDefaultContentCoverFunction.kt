/*
 * Unwraps an InResult into an IndoorPositionContentCover by calling getOrDefault with
 * IndoorPositionContentCover.default as the fallback, so a stream of results maps to plain cover
 * objects; it is a stateless singleton.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.norvivex.flex.features.indoor.common_entities.InResult
import com.norvivex.flex.features.indoor.common_entities.IndoorPositionContentCover

import io.reactivex.functions.Function

object InResultDefaultContentCoverFunction
    : Function<InResult<IndoorPositionContentCover>, IndoorPositionContentCover> {

    override fun apply(position: InResult<IndoorPositionContentCover>): IndoorPositionContentCover {
        return position.getOrDefault(IndoorPositionContentCover.default)
    }
}
