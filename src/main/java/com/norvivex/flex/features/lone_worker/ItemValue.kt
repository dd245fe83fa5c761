/*
 * Holds one settings row: an Int title, optional text and a state that defaults to NOTHING.
 */
package com.norvivex.flex.features.lone_worker

data class ItemValue(
    val title: Int,
    val text: String?,
    val state: ILwpSetting.StateValue = ILwpSetting.StateValue.NOTHING
) {

}
