/*
 * Decides whether logout needs the password dialog or can run at once for the current user.
 */
package com.norvivex.flex.features.logout

import android.content.Context
import android.preference.PreferenceManager

import com.norvivex.flex.Globals
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.user.UserManager

class PasswordManager(val context: Context) : IPasswordManager {
    override fun checkPassword() {
        val user = ServiceManagers.get(UserManager::class.java)?.currentUser
        if (user != null) {
            // Copies allow_stngs into the lock preference; commit writes synchronously, and
            // nothing is written without a user or value.
            user.getConfig("allow_stngs")?.let {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putString("lock", it)
                        .commit()
            }
        }
        // Only the exact value "1" shows the dialog; any other value, or no user, logs out
        // directly.
        when (user?.getConfig(Globals.U_ALLOW_LOGOUT_WITH_PHRASE)) {
            "1" -> {
                mDialogManager?.addDialog(PasswordDialog::class.java)
            }
            else -> {
                ServiceManagers.get(ConnectionManager::class.java)?.disconnect()
                PasswordDialog.logout(context)
            }
        }
    }

    /**
     * Resolved once at construction; if it is null, the "1" case shows nothing.
     */
    val mDialogManager: IFlexDialogManager? = ServiceManagers.get(IFlexDialogManager::class.java)

}
