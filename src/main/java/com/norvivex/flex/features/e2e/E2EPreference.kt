package com.norvivex.flex.features.e2e

import android.os.Bundle

import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

import com.norvivex.flex.R
import com.norvivex.flex.Settings

/**
 * The drawer screen of the E2E feature: the voice and message switches and the two keys, stored in
 * the default preferences under the keys EncryptionManagerImpl listens to.
 */
class E2EPreference : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val ctx = preferenceManager.context
        preferenceScreen = preferenceManager.createPreferenceScreen(ctx).apply {
            addPreference(SwitchPreferenceCompat(ctx).apply {
                key = Settings.PREF_ENC_PTT
                setTitle(R.string.e2e_voice)
            })
            addPreference(SwitchPreferenceCompat(ctx).apply {
                key = Settings.PREF_ENC_MSG
                setTitle(R.string.e2e_messages)
            })
            addPreference(EditTextPreference(ctx).apply {
                key = Settings.PREF_ENC_WORD
                setTitle(R.string.e2e_encryption_key)
                summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()
            })
            addPreference(EditTextPreference(ctx).apply {
                key = Settings.PREF_DEC_WORD
                setTitle(R.string.e2e_decryption_key)
                summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()
            })
        }
    }
}
