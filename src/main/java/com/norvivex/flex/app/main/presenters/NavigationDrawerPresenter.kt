/*
 * Keeps the drawer list in step with feature state and turns row taps into navigation events.
 * FeatureManager updates go through updateFeature, which adds, replaces or removes a feature's
 * drawer action and re-sorts the list. A selected position closes the drawer through isDrawerOpen,
 * then publishes the chosen action. Both subscriptions end through stop() when the ViewModel is
 * cleared.
 */
package com.norvivex.flex.app.main.presenters

import androidx.lifecycle.ViewModel

import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.feature.storage.FeatureContainerOut
import com.norvivex.flex.utils.ILifeCycle
import com.norvivex.flex.utils.LifeCycle

import io.reactivex.subjects.PublishSubject

import kotlin.collections.sortWith

class NavigationDrawerPresenter : ViewModel(), ILifeCycle by LifeCycle()
{
    val navigationDrawerAdapter = NavigationDrawerAdapter()
    val isDrawerOpen = PublishSubject.create<Boolean>()
    val action = PublishSubject.create<IAction>()

    init
    {
        ServiceManagers.get(FeatureManager::class.java)?.let { featureManager ->
            featureManager.featureObservable.compose(bindToLifecycle()).subscribe { updateFeature(it) }
        }

        // The filter drops the initial -1 and the -1 from a row that is being removed.
        navigationDrawerAdapter.currentSelectedPosition.compose(bindToLifecycle())
                .filter { it >= 0 }
                .subscribe(::onNavigationItemSelected)
    }

    override fun onCleared()
    {
        super.onCleared()
        stop()
    }

    private fun onNavigationItemSelected(it: Int)
    {
        isDrawerOpen.onNext(false)
        action.onNext(navigationDrawerAdapter[it])
    }

    fun updateFeature(containerFeature: FeatureContainerOut)
    {
        val feature = containerFeature.instance
        // Features without a drawer action leave the list untouched.
        val drawerAction = feature.drawerAction

        if (drawerAction != null)
        {
            // remove matches by equality, so removing an action that is not listed does nothing.
            if (!containerFeature.enabled || containerFeature.hide || drawerAction.hide() || drawerAction.hideDrawer())
            {
                navigationDrawerAdapter.remove(drawerAction)
            }
            else
            {
                // Walking backward keeps removeAt from shifting indices still to be checked.
                // Dropping every entry with the same title keeps one entry per title.
                for (i in navigationDrawerAdapter.size - 1 downTo 0)
                {
                    if (navigationDrawerAdapter[i].title == drawerAction.title)
                    {
                        navigationDrawerAdapter.removeAt(i)
                    }
                }
                navigationDrawerAdapter.add(drawerAction)
            }
            // Re-sorting after each update keeps the comparator's order whatever order updates
            // arrive in. List edits do not notify the RecyclerView, so the notifyDataSetChanged
            // call is required.
            navigationDrawerAdapter.sortWith(FeatureUtils.ACTION_COMPARATOR)
            navigationDrawerAdapter.notifyDataSetChanged()
        }
    }
}
