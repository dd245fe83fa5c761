/*
 * Creates a RemotePictureManager when the feature is enabled, registers it as a service observer
 * and hands it out as the protocol handler. For a User, the feature offers back- and front-camera
 * request actions and a status icon. Both depend on the user being online, having canRemotePhoto,
 * and the manager allowing a request for that id. The status icon's image level shows whether a
 * request is still pending. The action, status and handler methods read manager directly, so
 * enable must run before them or the lateinit access throws.
 */
package com.norvivex.flex.features.remote_picture

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.model.User

class RemotePictureFeature : IFeature {

    lateinit var manager: RemotePictureManager

    override fun getEventsFilter(): Collection<Event>? = null

    override fun enable(context: Context) {
        manager = RemotePictureManager(context)
        ServiceManagers.registerObserver(manager)
    }

    /**
     * The isInitialized check lets disable run before enable without throwing; when manager exists
     * it is unregistered first and then stopped.
     */
    override fun disable() {
        if (::manager.isInitialized) {
            ServiceManagers.unregisterObserver(manager)
            manager.stop()
        }
    }

    override fun getProtocolHandler(): IProtocolHandler? {
        return manager
    }

    /**
     * Returns both camera actions or none at all. Offline users, users without permission and
     * users with a request already pending all get null rather than an empty list.
     */
    override fun getActions(action: Any?): List<IAction>? {
        val actions = mutableListOf<IAction>()

        if (action is User) {
            // The pending-request check hides the actions while a request to this user is
            // outstanding, so a second request cannot be started from here.
            if (action.isOnline && manager.canRequestRemotePicture(action.id) && action.canRemotePhoto
                && !manager.isRemotePictureRequested(action.id)
            ) {
                actions.add(
                    FeatureUtils.newAction(
                        R.string.feature_user_remote_picture_back_camera,
                        R.drawable.selector_action_remote_picture_back,
                        false,
                        RemotePictureFeature::class.java
                    ) { context ->
                        manager.requestRemotePicture(action.id, isFront = false)
                    })
                actions.add(
                    FeatureUtils.newAction(
                        R.string.feature_user_remote_picture_front_camera,
                        R.drawable.selector_action_remote_picture_front,
                        false,
                        RemotePictureFeature::class.java
                    ) { context ->
                        manager.requestRemotePicture(action.id, isFront = true)
                    })

                return actions
            }
        }
        return null
    }

    /**
     * Only User targets get a status. The single entry is unchecked-cast to the caller's T, which
     * holds because T is User in that branch.
     */
    override fun <T : Any> getStatuses(action: T?): List<IStatus<T>>? {
        if (action is User) {
            return listOf(object : IStatus<User> {
                override fun getView(ctx: Context): View {
                    return ImageView(ctx).apply {
                        setImageResource(R.drawable.status_remote_picture)
                    }
                }

                override fun modifyView(user: User, view: View) {
                    if (manager == null) {
                        return
                    }
                    // Uses the same conditions as getActions except the pending check, so the icon
                    // stays visible while a request is pending and only its level changes.
                    if (user.isOnline && user.canRemotePhoto && manager.canRequestRemotePicture(user.id)) {
                        (view as View).visibility = View.VISIBLE
                        (view as ImageView).apply {
                            // Level 1 marks a pending request and level 0 an idle one; the
                            // drawable resource picks its image from this level.
                            setImageLevel(
                                if (manager.isRemotePictureRequested(user.id)) 1 else 0
                            )
                        }
                    } else {
                        view.visibility = View.GONE
                    }
                }

                override fun getOrder(): Int = 980
            }) as List<IStatus<T>>
        }
        return null
    }

    override fun getDrawerAction(): IAction? {
        return null
    }

    override fun requestEnable(context: Context): Boolean {
        return true
    }
}
