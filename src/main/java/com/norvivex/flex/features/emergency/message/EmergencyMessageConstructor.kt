/*
 * Builds the emergency text for the current user from their real name, adds the coordinates when
 * allow_sl is "1" and a location is known, then lets the MessageModifier reshape it.
 */
package com.norvivex.flex.features.emergency.message

import android.content.Context
import com.norvivex.flex.R
import com.norvivex.flex.features.emergency.MessageModifier
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager
import java.util.Locale

class EmergencyMessageConstructor(
    /**
     * Application [Context].
     */
    private val context: Context)
{
    fun getMessage(modifier: MessageModifier): String
    {
        val currentUser = ServiceManagers.get(UserManager::class.java)!!.currentUser
        var prefix = currentUser.realName + ", "

        if (currentUser.channel == null)
            // Without a channel the bare name prefix is returned and the modifier is skipped.
            return prefix

        if (currentUser.getConfig("allow_sl") == "1" && currentUser.geoPoint != null)
        {
            prefix += context.getString(R.string.yu_emergency_coordinate)

            // Locale.US keeps a dot as the decimal separator, so 55.75, 37.62 prints as "
            // 55.75000, 37.62000".
            currentUser.geoPoint!!.let { point ->
                prefix += String.format(Locale.US,
                                        " %.5f, %.5f",
                                        point.latitude,
                                        point.longitude)
            }
        }

        return modifier.modify(prefix)
    }
}
