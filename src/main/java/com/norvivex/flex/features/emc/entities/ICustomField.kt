package com.norvivex.flex.features.emc.entities

interface ICustomField {
    fun getId(): Int
    fun getName(): String?
    fun getValue(): String?
    fun getValues(): List<String>?
    fun isMultiple(): Boolean
    fun setName(name: String)
    fun setValue(value: String)
    fun setValues(values: List<String>)

    /**
     * Compile-time constants are inlined into every caller, so changing one means rebuilding those
     * callers.
     */
    companion object {
        const val SIGNATURE_NAME = "grut_signature_name"
        const val IN_PROGRESS_FROM_NAME = "grut_in_progress_from"
        const val GPS_NAME = "GPS"
    }
}
