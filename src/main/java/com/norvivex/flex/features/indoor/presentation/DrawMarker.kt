/*
 * A point on the indoor map that also carries a user name, a deviation value, a display type and a
 * flag for connecting to other markers, with a lookup from each type to its drawable icon. The
 * type and the connect flag are mutable, so one marker can change state in place.
 */
package com.norvivex.flex.features.indoor.presentation

import android.graphics.PointF
import com.norvivex.flex.R

class DrawMarker(x: Float, y: Float, val userName: String, var type: Type, val deviation: Int, var connectOthers: Boolean = false) : PointF(x, y) {
    /**
     * Copies only the constructor values: the copy gets a fresh timeStamp and a levelId of 0
     * instead of the source marker's.
     */
    constructor(marker: DrawMarker) : this(marker.x, marker.y, marker.userName, marker.type, marker.deviation, marker.connectOthers)

    var timeStamp = System.currentTimeMillis()
    var levelId = 0
    enum class Type {
        PIN,
        POINT,
        NOT_TRAINED,
        TRAINING_NO_NEW_DATA,
        TRAINING_NEW_DATA,
        TRAINING_SELECTED,
        TRAIN_START_POINT,
        TRAIN_END_POINT,
        TRAIN_NOT_FIXED_POINT,
        EMERGENCY
    }

    companion object {
        /**
         * The when lists every Type with no else branch, so any new enum constant must get a
         * branch here before this compiles.
         */
        fun getResByType(type: Type): Int {
            return when (type) {
                Type.PIN -> R.drawable.ic_pin_users
                Type.POINT -> R.drawable.point
                Type.TRAIN_START_POINT -> R.drawable.ic_indoor_point_start
                Type.TRAIN_END_POINT -> R.drawable.ic_indoor_point_end
                Type.TRAIN_NOT_FIXED_POINT -> R.drawable.ic_indoor_point_not_fixed
                Type.EMERGENCY -> R.drawable.ic_pin_user_emergency
                Type.NOT_TRAINED -> R.drawable.ic_indoor_train_point_not_trained
                Type.TRAINING_NO_NEW_DATA -> R.drawable.ic_indoor_train_point_no_new_data
                Type.TRAINING_NEW_DATA -> R.drawable.ic_indoor_train_point_new_data
                Type.TRAINING_SELECTED -> R.drawable.ic_indoor_train_point_selected
            }
        }
    }
}
