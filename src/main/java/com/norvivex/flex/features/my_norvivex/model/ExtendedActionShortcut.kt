/*
 * Shortcut that supplies its own layout, which subclasses build from a Context.
 */
package com.norvivex.flex.features.my_norvivex.model

import android.content.Context
import android.view.ViewGroup

abstract class ExtendedActionShortcut(titleRes: Int = 0, iconRes: Int = 0) : ActionShortcut(titleRes, iconRes) {

    abstract fun build(ctx: Context): ViewGroup
}
