/*
 * Sends a feature named by an incoming intent to the main drawer. It copies the intent's extras
 * into the feature's drawer fragment args, asks the activity's view model to handle the drawer
 * action, then strips the "feature" extra. For RemoteAudioFeature it also stops incoming ambient
 * listening for the user named by the intent.
 */
package com.norvivex.flex.app.main.view

import android.content.Context
import android.content.Intent

import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.remote_audio.RemoteAudioFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User

class FeatureIntentHandler(
    private val incomingIntent: Intent,
    private val activity: MainDrawerActivity
) : (IFeature) -> Unit {
    override fun invoke(feature: IFeature) {
        // The extras are copied into the fragment args before handleAction runs, so the fragment
        // it opens already holds them.
        feature.drawerAction?.fragment?.args?.putAll(incomingIntent.extras)
        feature.drawerAction?.let { action -> activity.viewModel.handleAction(action, false) }

        // The extra is dropped after dispatch, so later reads of this same intent no longer find
        // it.
        incomingIntent.removeExtra("feature")

        if (feature is RemoteAudioFeature) {
            // A missing "selectUserId" extra yields -1. If there is no UserManager, or it returns
            // null, a blank User() is used instead.
            val user: User = ServiceManagers.get(UserManager::class.java)?.getUser(incomingIntent.getIntExtra("selectUserId", -1)) ?: User()
            feature.stopIncomingAmbientListening(user)
        }
    }
}

/** Opens the feature a notification's intent names (extra "feature") in the main screen (MainDrawerActivity.checkIntent). */
fun IFeature.handleIntent(intent: Intent, context: Context, activity: MainDrawerActivity) =
    FeatureIntentHandler(intent, activity).invoke(this)
