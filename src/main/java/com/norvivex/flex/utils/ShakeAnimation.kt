/*
 * Plays the horizontal shake animation resource on the view, doing nothing when the view or its
 * context is null.
 */
package com.norvivex.flex.utils

import android.view.View
import android.view.animation.AnimationUtils
import com.norvivex.flex.R

class ShakeAnimation(val viewToAnimate: View?) {
    fun shake() {
        viewToAnimate?.context?.also { context ->
            viewToAnimate.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_horizontal))
        }
    }
}
