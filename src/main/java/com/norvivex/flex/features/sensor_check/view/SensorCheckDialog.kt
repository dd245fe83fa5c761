/*
 * Shows a yes/no dialog offering to run the sensor check now or later. Both buttons record the
 * "later" flag through the SensorCheckFeature helper and close the dialog through the dialog
 * manager. OK also fires the feature's drawer action. The check period comes from saved state or
 * arguments and is read again in onResume, which turns it into the hint text.
 */
package com.norvivex.flex.features.sensor_check.view

import android.os.Bundle
import android.view.View

import com.norvivex.flex.R
import com.norvivex.flex.app.YesNoEditDialogFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.sensor_check.SensorCheckFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager

class SensorCheckDialog : YesNoEditDialogFragment() {

    companion object {
        const val SENSOR_CHECK_PERIOD = "sensor_check_period"
    }

    private var periodMin = 0

    private val dialogManager by lazy { ServiceManagers.get(IFlexDialogManager::class.java) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val okClickListener = View.OnClickListener {
            removeDialog()
            // drawerAction is null-checked, so the flag is still set when the feature has no
            // action.
            FeatureHelper(SensorCheckFeature::class.java).use {
                it.drawerAction?.fire(activity)
                it.setSensorCheckLaterFlag()

            }

        }
        val laterClickListener = View.OnClickListener {

            FeatureHelper(SensorCheckFeature::class.java).use {
                it.setSensorCheckLaterFlag()
            }
            removeDialog()
        }
        addTitle(R.string.dialog_sensor_check_title)
        setBtnPositive(R.string.dialog_sensor_check_ok, okClickListener)
        setBtnNegative(R.string.dialog_sensor_check_later, laterClickListener)
        setTextInputHide(true)
        enableEdit(false)

        // Saved state takes priority over arguments; if neither is present or neither holds the
        // key, periodMin keeps its current value.
        periodMin = (savedInstanceState ?: arguments)?.getInt(SENSOR_CHECK_PERIOD, periodMin) ?: periodMin
    }


    override fun onResume() {
        super.onResume()
        // Arguments are read again on every resume, so a value they carry replaces whatever was
        // restored from saved state.
        periodMin = arguments?.getInt(SENSOR_CHECK_PERIOD, periodMin) ?: periodMin
        // Zero, negative values and exactly 1440 all fall back to the fixed 24-hour text.
        if (periodMin != 1440 && periodMin > 0) {
            // For example, 5400 gives mins = 90 % 60 = 30 and hrs = 1 % 24 = 1.
            val mins = (periodMin / 60) % 60
            val hrs = (periodMin / 3600) % 24
            addHint(getString(R.string.dialog_sensor_check_text, hrs, mins))
        } else addHint(R.string.dialog_sensor_check_text_24)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("periodMin", periodMin)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            // getInt without a default yields 0 when the key is absent.
            periodMin = it.getInt("periodMin")
        }

    }

    private fun removeDialog() {
        // If the manager lookup returned null, nothing is removed and the dialog stays open.
        dialogManager?.removeDialog(SensorCheckDialog::class.java)
    }
}
