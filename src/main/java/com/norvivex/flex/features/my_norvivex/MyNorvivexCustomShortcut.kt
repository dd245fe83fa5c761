/*
 * Contract for a feature that hands out one extended shortcut that builds its own view.
 */
package com.norvivex.flex.features.my_norvivex

import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.my_norvivex.model.ExtendedActionShortcut

interface MyNorvivexCustomShortcut : IFeature {
    fun getCustomShortcut(): ExtendedActionShortcut
}
