/*
 * Marker bitmap scale factors and label spacing and font size used by MapView.
 */
package com.norvivex.flex.features.indoor.presentation.ui_blocks

internal const val POINT_SCALE = 0.6f
internal const val OTHER_SCALE = 0.8f
internal const val TITLE_MARGIN = 6
internal const val TITLE_PADING = 6
internal const val FONT_SIZE = 34
