/*
 * An RxJava mapper from MainDrawerState to its current action's title, or null when no action is
 * set.
 */
package com.norvivex.flex.app.main.view

import com.norvivex.flex.app.main.presenters.MainDrawerState

import io.reactivex.functions.Function

object MainDrawerStateTitleMapper : Function<MainDrawerState, Int?> {
    override fun apply(state: MainDrawerState): Int? = state.currentAction?.title
}
