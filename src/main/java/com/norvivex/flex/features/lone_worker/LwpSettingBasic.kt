/*
 * Builds one lone-worker setting row. The constructor picks the main ItemValue, and chained put
 * calls append subitems, each call returning the same instance. Number inputs become ItemValues
 * with formatted text, and boolean inputs become ItemValues with a StateValue. Some constructors
 * also set itemState and lwpState.
 */
package com.norvivex.flex.features.lone_worker

import com.norvivex.flex.features.lone_worker.ILwpSetting.StateValue
import java.util.Locale

class LwpSettingBasic : ILwpSetting {
    var value: ItemValue
    var subitems: ArrayList<ItemValue> = ArrayList()
    var itemState: StateValue? = null
    var lwpState: StateValue = StateValue.NOTHING

    constructor(title: Int, value: Int, unit: String) {

        // Formats as the number, a space, then the unit; for example, 30 and "s" give "30 s".
        this.value = ItemValue(
            title,
            String.format(Locale.ENGLISH, "%d %s", value, unit),
            StateValue.NOTHING
        )
    }

    constructor(title: Int, value: Boolean?, active: Boolean?, activeState: StateValue = StateValue.NOTHING) {
        this.itemState = activeState
        // A null value or active counts as false. A true value gives ENABLED, otherwise a true
        // active gives NOT_ACTIVE, otherwise DISABLED.
        this.value = ItemValue(title, null, if (value == true) StateValue.ENABLED else if (active == true) StateValue.NOT_ACTIVE else StateValue.DISABLED)
    }

    /**
     * The title must be non-null here, since the !! throws on null before the other constructor
     * runs.
     */
    constructor(title: Int?, value: Boolean) : this(title!!, value, false)

    constructor(title: Int, value: Boolean?, activeState:StateValue, lwpState:StateValue){
        this.itemState = activeState
        this.lwpState = lwpState
        this.value = if (value == true) ItemValue(title, null, StateValue.DISABLED) else ItemValue(title, null, StateValue.ENABLED)
    }


    fun put(key: Int?, value: String): LwpSettingBasic {
        // A null key adds nothing, but the builder is still returned so chaining continues.
        key?.let { subitems.add(ItemValue(key, value, StateValue.NOTHING)) }
        return this
    }

    fun put(key: Int?, value: Int, unit: String): LwpSettingBasic {
        return put(key, String.format(Locale.ENGLISH, "%d %s", value, unit))
    }

    fun put(key: Int?, value: Boolean): LwpSettingBasic {
        key?.let { subitems.add(ItemValue(key, null, if (value) StateValue.ACTIVE else StateValue.INACTIVE)) }
        return this
    }

    fun put(key: Int?, value: Float, unit: String): LwpSettingBasic {
        // Uses two decimals with an English locale, so 1.5 and "m" give "1.50 m" with a dot
        // separator.
        return put(key, String.format(Locale.ENGLISH, "%.2f %s", value, unit))
    }
}
