/*
 * Mutable holder for one current action, null until assigned.
 */
package com.norvivex.flex.app.main.presenters

import com.norvivex.flex.features.IAction

data class MainDrawerState(
    var currentAction: IAction? = null
)
