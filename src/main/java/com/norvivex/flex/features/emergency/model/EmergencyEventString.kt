/*
 * Formats an emergency event as readable text from string resources: the type name and
 * description, plus coordinates when both are nonzero.
 */
package com.norvivex.flex.features.emergency.model

import android.content.res.Resources
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.flex.R

/**
 * Returns a string description for event data.
 * @param resources application [Resources]
 * @return string description
 */
fun EmergencyEventData.toString(resources: Resources): String
{
    var string = String.format(resources.getString(R.string.lwp_settings_emergency_text),
                               type.getName(resources),
                               description)

    // An event with either coordinate at exactly 0.0 is treated as having no position, so lat 12.5
    // with lon 0.0 adds nothing.
    if (gps.lat != 0.0 && gps.lon != 0.0)
        string += String.format(resources.getString(R.string.lwp_settings_emergency_coords),
                                resources.getString(R.string.lwp_settings_emergency_coordinate_text),
                                gps.lat,
                                gps.lon)

    return string
}
