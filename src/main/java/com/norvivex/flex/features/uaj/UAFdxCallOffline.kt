/*
 * Defines FDX_CALL_OFFLINE with its history icon, notification icon and label string.
 */
package com.norvivex.flex.features.uaj

import com.norvivex.flex.R

class UAFdxCallOffline : UserActionType(
        "FDX_CALL_OFFLINE",
        R.drawable.ic_history_in_call_missed,
        R.drawable.ic_notif_history_in_call_missed,
        R.string.uaj_individual_call_offline
)
