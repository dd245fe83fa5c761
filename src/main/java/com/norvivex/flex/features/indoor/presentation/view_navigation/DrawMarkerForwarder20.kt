/*
 * Kotlin function that pushes each DrawMarker into the given PublishSubject, so only observers
 * subscribed at that moment receive it.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.norvivex.flex.features.indoor.presentation.DrawMarker

import io.reactivex.subjects.PublishSubject

class DrawMarkerForwarder20(
    private val subject: PublishSubject<DrawMarker>
) : (DrawMarker) -> Unit {

    override fun invoke(drawMarker: DrawMarker) {
        subject.onNext(drawMarker)
    }
}
