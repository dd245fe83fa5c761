/*
 * Holds map bounds as top and bottom coordinate pairs, plus a home position in three coordinates.
 * @Keep keeps it from being removed by shrinking.
 */
package com.norvivex.flex.features.indoor.common_entities

import android.annotation.SuppressLint

import androidx.annotation.Keep

@SuppressLint("NewApi")
@Keep
data class DeepMapData(
        val topX: Double,
        val topY: Double,

        val bottomX: Double,
        val bottomY: Double,

        val homeX: Double,
        val homeY: Double,
        val homeZ: Double
)
