/*
 * Keeps a local book of users, stored through the StoreManager, and offers one action per User
 * that adds or removes that user from the book. enable builds the storage helper and disable drops
 * it, so membership checks report false while the feature is off. Each action that runs pushes the
 * affected user id onto updatesObservable, so listeners can refresh after the change.
 */
package com.norvivex.flex.features.user_book

import android.content.Context

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.features.ContextRunnable
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.user_list.model.UserBookDbHelper
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.store.StoreManager
import com.norvivex.flex.service.model.User

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class UserBookFeature : IFeature {

    override fun getEventsFilter(): Collection<Event>? = null

    /**
     * Backed by a PublishSubject, so subscribers only get ids emitted after they subscribe; the
     * actions cast it back to Subject to push values.
     */
    val updatesObservable: Observable<Int> = PublishSubject.create<Int>()

    /**
     * Null until enable and again after disable; every use goes through ?. so a disabled feature
     * does no storage work.
     */
    private var storageHelper: UserBookDbHelper? = null

    override fun enable(ctx: Context) {
        val storage = ServiceManagers[StoreManager::class.java]
        storageHelper = UserBookDbHelper(storage)
    }

    override fun disable() {
        storageHelper = null
    }

    fun bookContainUser(userId: Int): Boolean {
        // Returns false when the helper is absent, that is before enable or after disable.
        return storageHelper?.containEntryUser(userId) ?: false
    }

    override fun getProtocolHandler(): IProtocolHandler? {
        return null
    }

    override fun <T> getStatuses(obj: T?): List<IStatus<T>>? {
        return null
    }

    @Suppress("UNCHECKED_CAST")
    override fun getActions(obj: Any?): List<IAction>? {
        // Any non-User object, null included, gets an empty list rather than null.
        if (obj !is User) return emptyList()
        val u = obj
        val actions = ArrayList<IAction>()

        // Membership is read once, when the list is built, and decides which action is offered: a
        // user already in the book gets only the remove action.
        val contain = storageHelper?.containEntryUser(u.id) ?: false

        val action: IAction
        if (contain) {
            action = FeatureUtils.newAction(R.string.remove_from_contact_book, R.drawable.ic_users_inactive, false,
                    UserBookFeature::class.java,
                    object : ContextRunnable {
                        override fun run(context: Context) {
                            // Deletes the entry and then emits the id; the emit still happens if
                            // the helper was cleared after the action was built.
                            storageHelper?.deleteEntryByUserId(u.id)
                            (updatesObservable as Subject<Int>).onNext(u.id)
                        }
                    })
            actions.add(action)
        } else {
            action = FeatureUtils.newAction(R.string.add_to_contact_book, R.drawable.ic_users_inactive, false,
                    UserBookFeature::class.java,
                    object : ContextRunnable {
                        override fun run(context: Context) {
                            // Mirrors the remove branch: stores the entry, then emits the same
                            // user id so listeners reload.
                            storageHelper?.addEntryByUserId(u.id)
                            (updatesObservable as Subject<Int>).onNext(u.id)
                        }
                    })
            actions.add(action)
        }

        return actions
    }

    override fun getDrawerAction(): IAction? {
        return null
    }

    override fun requestEnable(context: Context): Boolean {
        return true
    }
}
