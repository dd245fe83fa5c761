/*
 * Shows emergency events in a RecyclerView and loads more pages from the journal feature's
 * presenter as the user scrolls to the end. onResume binds this fragment as the presenter's view
 * and requests page 1. The presenter answers through addEvents or onError, and both clear the
 * loading flag that the scroll listener checks before asking for another page. onPause unbinds the
 * view and clears the emergency feature's journal-started flag. onDestroy releases the action
 * mode, whose close callback deselects adapter items.
 */
package com.norvivex.flex.features.emergency_journal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.flex.R
import com.norvivex.flex.app.main.IFragmentPopper
import com.norvivex.flex.app.main.view.BaseFragment
import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.FeatureActionMode
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.loneworker.mvp.view.LwpListView
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.utils.errors.BaseBusinessThrowable

class EmergencyJournalFragment: BaseFragment(), LwpListView, EmergencyJournalAdapter.OnClick {


    /**
     * Set when a page arrives empty; once true, the scroll listener stops requesting pages.
     */
    private var isLastPage = false
    /**
     * Prevents a second request while one is pending; the scroll listener sets it before each
     * request, and addEvents or onError clears it.
     */
    private var isLoading = false
    /**
     * Number of the last page requested by scrolling; it starts at 1 because onResume requests
     * page 1, so the first scroll request asks for page 2.
     */
    private var page = 1
    private var journalAdapter: EmergencyJournalAdapter? = null
    private val gatewayHelper = GatewayHelper()
    private val emergencyFeature = FeatureHelper<EmergencyCallFeature>(EmergencyCallFeature::class.java)
    private val emergencyJournalFeature = FeatureHelper<EmergencyJournalFeature>(EmergencyJournalFeature::class.java)
    private var actionMode: FeatureActionMode? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.i { "onCreateView" }

        val rvEvents = inflater.inflate(R.layout.fragment_lwp_list1, container, false) as RecyclerView
        rvEvents.run {
            layoutManager = LinearLayoutManager(this@EmergencyJournalFragment.context)
            journalAdapter = EmergencyJournalAdapter()
            adapter = journalAdapter
            addOnScrollListener(EventsScrollListener())
        }

        // Closing the action mode deselects adapter items, so the selection and the action mode
        // end together.
        actionMode = FeatureActionMode(activity as AppCompatActivity?, activity as OnActionCallback?, object : FeatureActionMode.OnCloseListener {
            override fun onClose() {
                journalAdapter!!.deselect()
            }
        })

        journalAdapter!!.setActionMode(actionMode)

        return rvEvents
    }


    override fun onDestroy() {
        Logger.i { "onDestroy" }
        actionMode?.release()
        actionMode = null
        super.onDestroy()
    }


    override fun onResume() {
        Logger.i { "onResume" }
        super.onResume()
        emergencyJournalFeature.use {
            it.emcListPresenter.bindView(this)
            it.emcListPresenter.loadMoreItems(1)
        }
        // The gateway helper gets the activity's warnings here and is paused in onPause.
        gatewayHelper.disconnected(
                (activity as MainDrawerActivity?)!!.warnings!!,
                R.string.warning_loneworker
        )
        emergencyFeature.popOnDisable(activity as IFragmentPopper?)
        emergencyFeature.use {
            it.emergencyJournalStarted = true
        }
    }


    override fun onPause() {
        Logger.i { "onPause" }

        emergencyJournalFeature.use { it.emcListPresenter.unbindView() }
        emergencyFeature.use { it.emergencyJournalStarted = false }
        gatewayHelper.pause()

        super.onPause()
    }


    override fun addEvents(emergencyEvents: Collection<EmergencyEventData>) {
        // Any non-empty page keeps paging open; an empty answer for page 4 sets the flag, so page
        // 5 is never asked for.
        isLastPage = emergencyEvents.isEmpty()
        isLoading = false
        journalAdapter!!.addEvents(emergencyEvents)
    }


    /**
     * Clearing the flag lets a later scroll send another request.
     */
    override fun onError(error: BaseBusinessThrowable) {
        isLoading = false
    }


    override fun onClick(event: EmergencyEventData) {
    }


    inner class EventsScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val layoutManager = recyclerView.layoutManager as LinearLayoutManager?

            if (isLastPage || isLoading) {
                return
            }

            // The request fires when the last item is visible or the list is empty; with 20 items
            // loaded and page at 1, showing position 19 requests page 2.
            if (layoutManager!!.findLastVisibleItemPosition() == layoutManager.itemCount - 1 || layoutManager.itemCount == 0) {
                emergencyJournalFeature.use {
                    isLoading = true
                    it.emcListPresenter.loadMoreItems(++page)
                }
            }
        }
    }
}
