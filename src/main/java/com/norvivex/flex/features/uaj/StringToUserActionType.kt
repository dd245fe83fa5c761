/*
 * Maps type strings to one shared UserActionType instance each. Every key equals the string its
 * class passes to UserActionType. Lookups of unknown strings return null.
 */
package com.norvivex.flex.features.uaj

object StringToUserActionType {
    val sMap: HashMap<String, UserActionType> = hashMapOf(
            "INDIVIDUAL_CALL_MISSED" to UAIndividualCallMissed (),
            "INDIVIDUAL_CALL_OFFLINE" to UAIndividualCallOffline(),
            "FDX_CALL_MISSED" to UAFdxCallMissed(),
            "FDX_CALL_OFFLINE" to UAFdxCallOffline(),
            "PTV_CALL_MISSED" to UAPtvCallMissed (),
            "PTV_CALL_OFFLINE" to UAPtvCallOffline(),
            "VIDEO_CALL_MISSED" to UAVideoCallMissed()
    )
}
