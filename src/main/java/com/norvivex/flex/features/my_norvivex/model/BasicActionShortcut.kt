/*
 * Shortcut whose action is a lambda taking a Context, doing nothing by default.
 */
package com.norvivex.flex.features.my_norvivex.model

import android.content.Context

class BasicActionShortcut(
        titleRes: Int = 0,
        iconRes: Int = 0,
        var action: (ctx: Context) -> Unit = {}
) : ActionShortcut(titleRes, iconRes)
