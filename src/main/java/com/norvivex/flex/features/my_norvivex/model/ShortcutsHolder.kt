/*
 * Keeps an in-memory set of action shortcuts built from features that the feature manager emits,
 * merged with per-user shortlist and position records from the store. Feature emissions go through
 * shortcutByFeature into shortcutsRepo, while shortcuts pushed into markerSubj are saved through
 * DbHelper. Both streams run on the io scheduler and, after a debounce, emit true on
 * shortcutsGetUpdated so that listeners can re-read enabledShortcuts or enabledSortedShortcuts.
 */
package com.norvivex.flex.features.my_norvivex.model

import com.norvivex.flex.app.main.view.IMainDrawer
import com.norvivex.flex.features.my_norvivex.MyNorvivexCustomShortcut
import com.norvivex.flex.features.my_norvivex.MyNorvivexFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.feature.storage.FeatureContainerOut
import com.norvivex.flex.service.managers.store.StoreManager
import com.norvivex.flex.service.managers.store.beans.ShortcutSelector
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.LifeCycle
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class ShortcutsHolder : LifeCycle() {
    /**
     * Keyed by titleRes, so a later shortcut with the same title replaces the earlier one;
     * features without a drawer action all get title 0 and share one entry.
     */
    private val shortcutsRepo = ConcurrentHashMap<Int, ActionShortcut>()
    private val dbHelper = DbHelper(ServiceManagers.get(StoreManager::class.java))

    private val featureMgr = ServiceManagers.get(FeatureManager::class.java)
    /**
     * Exposed only as an Observer so callers can push a shortcut whose shortlisted flag or
     * position changed; init casts it back to Subject to read it.
     */
    val markerSubj = PublishSubject.create<ActionShortcut>() as Observer<ActionShortcut>
    /**
     * Carries no payload, only true as a signal to re-read the shortcuts; init casts it back to
     * Subject to emit.
     */
    val shortcutsGetUpdated: Observable<Boolean> = PublishSubject.create()

    init {
        ServiceManagers.get(FeatureManager::class.java)?.featureObservable?.let {
            // doOnNext stores every shortcut before the debounce, so only the signal is coalesced:
            // ten features emitted 50 ms apart give one true, 400 ms after the last.
            val disposer = it.subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .filter { it.clazz != MyNorvivexFeature::class.java }
                    .map { shortcutByFeature(it) }
                    .doOnNext { shortcutsRepo[it.titleRes] = it }
                    .debounce(400, TimeUnit.MILLISECONDS)
                    .map { true }
                    .subscribe(
                            {(shortcutsGetUpdated as Subject<Boolean>).onNext(it)},
                            { CrashSilentHandler(it) }
                    )
            this@ShortcutsHolder.disposer = disposer
        }

        // Each pushed shortcut is written to the store; the 300 ms debounce only merges the
        // notifications.
        disposer = ((markerSubj as Subject<ActionShortcut>)
                .observeOn(Schedulers.io())
                .doOnNext { dbHelper.updateSelector(it) }
                .debounce(300, TimeUnit.MILLISECONDS)
                .map { true }
                .subscribe({ (shortcutsGetUpdated as Subject<Boolean>).onNext(it) }, { CrashSilentHandler(it) }))
    }

    /**
     * Order follows the map's iteration, not position.
     */
    val enabledShortcuts: Observable<ActionShortcut>
        get() = Observable.fromIterable(shortcutsRepo.values)
            .filter { it.enabled }

    /**
     * Sorts a copy of all values, then drops the disabled ones.
     */
    val enabledSortedShortcuts: Observable<ActionShortcut>
        get() = Observable.fromIterable(shortcutsRepo.values.sortedWith(ActionShortcut.comparator))
            .filter { it.enabled }

    private fun shortcutByFeature(feat: FeatureContainerOut): ActionShortcut {
        val instance = feat.instance
        val isCustom = instance is MyNorvivexCustomShortcut

        // Custom features supply their own shortcut; the others are built from the drawer action,
        // with 0 as title and icon when it is absent.
        val shortcut = if ( isCustom ) (instance as MyNorvivexCustomShortcut).getCustomShortcut()
            else BasicActionShortcut(
                instance.drawerAction?.title?:0,
                instance.drawerAction?.icon?:0,
                action@{
                    // The cast runs before takeIf, so the argument must be an IMainDrawer even
                    // when there is no drawer action, in which case nothing is handled.
                    val drawer = (it as IMainDrawer).takeIf { instance.drawerAction != null }
                    drawer
                        ?.let{
                            it.handleAction(instance.drawerAction!!)
                        }
                }
            )

        // Saved values override the defaults; with no record the shortcut is not shortlisted and
        // sits at position 0.
        val selector = dbHelper.getSelector(shortcut.titleRes)
        shortcut.apply {
            shortlisted = selector?.shortlisted?:false
            position = selector?.position ?:0
            // An enabled custom feature is always on; a disabled custom one falls through to the
            // drawer action check; otherwise the feature manager decides, giving false when it is
            // absent.
            enabled = when {
                feat.enabled && isCustom-> true
                // a missing or hidden drawer action disables the shortcut
                feat.instance.drawerAction?.hide()?:true -> false
                else -> featureMgr?.isFeatureEnabled(instance.javaClass) ?: false
            }
        }
        return shortcut
    }

    private class DbHelper(val manager: StoreManager?) {
        private val curUserId: Int
        init {
            // Read once; a missing UserManager or current user throws NullPointerException when
            // the holder is built.
            curUserId = ServiceManagers.get(UserManager::class.java)?.currentUser!!.id
        }

        /**
         * Returns the first record for this title and the current user, or null when there is none
         * or no store.
         */
        fun getSelector(title: Int): ShortcutSelector? {
            manager?.store?.let {
                val selector = it
                        .query(ShortcutSelector::class.java)
                        .withSelection(ShortcutSelector.getTitleUserQString(title, curUserId))
                        .query()
                return selector.firstOrNull()
            }?:run{
                return null
            }
        }

        fun updateSelector(shortcut: ActionShortcut){
            // Reuses the saved record when one exists, otherwise starts a new one.
            val s = getSelector(shortcut.titleRes)?: ShortcutSelector()
            s.apply {
                titleRes = shortcut.titleRes
                shortlisted = shortcut.shortlisted
                position = shortcut.position
                userId = curUserId
            }
            manager?.store?.put(s)
        }
    }
}
