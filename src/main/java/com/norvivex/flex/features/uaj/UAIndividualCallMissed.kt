/*
 * Defines INDIVIDUAL_CALL_MISSED with its history icon, notification icon and label string.
 */
package com.norvivex.flex.features.uaj

import com.norvivex.flex.R

class UAIndividualCallMissed : UserActionType(
        "INDIVIDUAL_CALL_MISSED",
        R.drawable.ic_history_in_call_missed,
        R.drawable.ic_notif_history_in_call_missed,
        R.string.uaj_individual_call_missed
)
