/*
 * Shows the shortlisted shortcuts in a grid adapter and lets the user reorder them by drag and
 * drop. bindView wires three streams: requests to open the item selector, a drag-mode flag sent to
 * both the adapter and the view, and a reload pipeline that rebuilds the adapter from the
 * feature's enabled, sorted shortcuts. swapShortcuts reorders the adapter in place and publishes
 * each shortcut's new position through the feature's marker subject.
 */
package com.norvivex.flex.features.my_norvivex.shortcuts_viewer

import androidx.appcompat.widget.Toolbar
import com.norvivex.flex.R
import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.my_norvivex.MyNorvivexFeature
import com.norvivex.flex.features.my_norvivex.ShortcutsBasePM
import com.norvivex.flex.features.my_norvivex.model.ActionShortcut
import com.norvivex.flex.features.my_norvivex.shortcuts_viewer.adapter.ShortcutsAdapter
import com.norvivex.flex.utils.CrashSilentHandler
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.Collections

class ShortcutsPM : ShortcutsBasePM<IShortcutsView, MyNorvivexFeature>(MyNorvivexFeature::class.java) {
    val showSelectorFragment = PublishSubject.create<Boolean>()!!
    val adapter = ShortcutsAdapter()
    /**
     * Starts as false, so combineLatest has a drag value at once and reloads are allowed until
     * drag mode is turned on.
     */
    val dragNDropActive = BehaviorSubject.createDefault<Boolean>(false)!!

    val shortcutsInGridCount: Int
        get() = adapter.size

    enum class ShortcutType{
        Basic, Extended
    }

    override fun bindView(view: IShortcutsView) {
        view.setAdapter(adapter)

        showSelectorFragment
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { view.showItemsSelector() }
                .setDisposer()

        dragNDropActive
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { adapter.dragModeEnabled = it }
                .subscribe ({view.setDragState(it)}, {CrashSilentHandler(it)})
                .setDisposer()

        FeatureHelper(MyNorvivexFeature::class.java).use {
            // Emits true only when an update arrives while drag mode is off, so a reload never
            // wipes out a drag in progress; startWith(true) forces one load on binding.
            Observable.combineLatest(it.shortcutsHolder.shortcutsGetUpdated, dragNDropActive, BiFunction { upd, dragNdrop -> upd && !dragNdrop})
                    .startWith(true)
                    .filter { it == true }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext {
                        // Each trigger rebuilds the list from scratch, so the adapter holds only
                        // the shortcuts from the latest pass.
                        clearShortcuts()
                    }
                    .doAfterNext { view.setEmptyListPaneState(shortcutsInGridCount == 0) }
                    .flatMap { _ -> it.shortcutsHolder.enabledSortedShortcuts }
                    .filter { it.shortlisted }
                    .subscribe({ addShortcut(it) }, { CrashSilentHandler(it) })
                    .setDisposer()

            // Move focus to the first toolbar child when shown inside the main drawer activity
            val f = view as? ShortcutsView ?: return@use
            val activity = f.activity ?: return@use
            if (activity is MainDrawerActivity){
                if(activity.findViewById<Toolbar>(R.id.id_toolbar).childCount > 0){
                    activity.findViewById<Toolbar>(R.id.id_toolbar).getChildAt(0).requestFocus()
                }
            }
        }
    }

    internal fun clearShortcuts() {
        adapter.clear()
        adapter.notifyDataSetChanged()
    }

    internal fun addShortcut(shortcut: ActionShortcut) {
        adapter.apply {
            add(shortcut)
            // lastIndex is read after add, so it is the index of the item just appended.
            notifyItemInserted(lastIndex)
        }
    }

    fun swapShortcuts(fromPos: Int, toPos: Int) {
        // Moving one step at a time shifts the items in between by one, which matches
        // notifyItemMoved; for example, moving from 1 to 3 turns A,B,C,D into A,C,D,B.
        if (fromPos < toPos){
            var i = fromPos
            while (i < toPos) {
                Collections.swap(adapter, i, i + 1)
                i++
            }
        } else {
            var i = fromPos
            while (i > toPos) {
                Collections.swap(adapter, i, i - 1)
                i--
            }
        }
        adapter.notifyItemMoved(fromPos, toPos)
        // Every shortcut is sent again with its index as its position, because a move shifts all
        // the items in between.
        feature.use { f ->
            adapter.forEachIndexed{ i, s ->
                f.shortcutsHolder.markerSubj
                        .onNext(s.apply { position = i })
            }
        }
    }
}
