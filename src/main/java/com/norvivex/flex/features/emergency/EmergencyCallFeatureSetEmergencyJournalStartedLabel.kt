/*
 * Builds a label naming setEmergencyJournalStarted, with the started flag given at construction.
 */
package com.norvivex.flex.features.emergency

class EmergencyCallFeatureSetEmergencyJournalStartedLabel(private val emergencyJournalStarted: Boolean) : () -> String {
    override fun invoke(): String = "setEmergencyJournalStarted started=$emergencyJournalStarted"
}
