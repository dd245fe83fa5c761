/*
 * Shows the channels in a list with a search field that filters it, and keeps that list in step
 * with a view model scoped to the hosting activity. onCreateView builds the view model, the
 * adapter and the action mode. onStart subscribes to the view model's channel, action, selection
 * and zone streams, and onStop clears those subscriptions, so updates reach the list only while
 * the fragment is started. Tapping a row to join or select it goes to the view model, and its
 * selection stream then sets the adapter's highlight and the action mode. When
 * HyteraHardwareReceiver.osBuildСorrespondsSearchField returns true, the search field is set up
 * for key input instead of touch.
 */
package com.norvivex.flex.features.channel_list.channels_view

import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.appcompat.queryTextChanges
import com.norvivex.flex.R
import com.norvivex.flex.app.main.presenters.MainDrawerPresenter
import com.norvivex.flex.app.main.presenters.MainDrawerState
import com.norvivex.flex.app.main.view.BaseFragment
import com.norvivex.flex.features.FeatureActionMode
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.features.channel_list.ChannelAction
import com.norvivex.flex.features.channel_list.ChannelRemove
import com.norvivex.flex.features.channel_list.ChannelUpdate
import com.norvivex.flex.features.channel_list.ChannelsClear
import com.norvivex.flex.features.channel_list.ChannelsListUpdate
import com.norvivex.flex.features.channel_list.CloseOnJoinChannel
import com.norvivex.flex.features.channel_list.SelectChannel
import com.norvivex.flex.features.channel_list.SelectZone
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.hytera.HyteraHardwareReceiver
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Utils
import com.norvivex.flex.utils.setAdd
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ChannelListFragment : BaseFragment() {

    /**
     * Created in onCreateView, so reading it before that call throws.
     */
    lateinit var channelsAdapter: ChannelListAdapter

    private lateinit var actionMode: FeatureActionMode

    /**
     * Holds every subscription made in onStart and onPrepareOptionsMenu. onStop clears it rather
     * than disposing it, so the next onStart can add to it again.
     */
    val disposables = CompositeDisposable()

    private lateinit var viewModel: ChannelListVewModel

    /**
     * Icon level set on the zones menu item when a zone is selected; ZONE_BTN_INACTIVE (0) is used
     * when none is.
     */
    val ZONE_BTN_ACTIVE = 1

    var ZONE_BTN_INACTIVE = 0

    /**
     * Assigned only in customizeHyteraDevice and stays null on other devices.
     */
    private var hytera: HyteraHardwareReceiver? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.channel_list, container, false)
        // Throws if the fragment is not attached. Any caller asking the same activity gets this
        // same instance, so the view model outlives this fragment's views.
        viewModel = ViewModelProviders.of(activity!!).get(ChannelListVewModel::class.java)
        // The view model follows this fragment's lifecycle until onDestroyView removes it.
        lifecycle.addObserver(viewModel)
        // The first lambda handles a join and the second a selection. Both only forward to the
        // view model, which reports back through its streams.
        channelsAdapter = ChannelListAdapter(
                view.context.applicationContext,
                { channel -> viewModel.joinChannel(channel) },
                { channel -> viewModel.onChannelSelect(SelectChannel(channel)) },
                ServiceManagers[ChannelManager::class.java])
        // Closing the action mode clears the view model's selection only if something was
        // selected, so closing an empty mode sends no event.
        actionMode = FeatureActionMode(activity as AppCompatActivity, activity as OnActionCallback, object : FeatureActionMode.OnCloseListener {
            override fun onClose() {
                if (actionMode.isSelected) viewModel.onChannelSelect(SelectChannel(null))
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.rv_channel_list)?.also {
            it.layoutManager = LinearLayoutManager(activity)
            it.adapter = channelsAdapter
            it.addItemDecoration(DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL))
        }

        setHasOptionsMenu(true)
        if (HyteraHardwareReceiver.osBuildСorrespondsSearchField())
            customizeHyteraDevice()
        else {
            // SearchView.findViewById returns the view itself when the id matches, so the click
            // handler below expands this same search view.
            val searchView = requireView().findViewById<SearchView>(R.id.sw_search_field)
            if (searchView != null) {
                searchView.isFocusableInTouchMode = false
                searchView.isIconified = true
                searchView.setOnClickListener {
                    val searchField: SearchView = searchView.findViewById(R.id.sw_search_field)
                    searchField.setIconified(false)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // skipInitialValue drops the current text on subscribe. debounce means quickly typing
        // "abc" produces one filter call with "abc", made 400 ms after the last key.
        disposables.setAdd(requireView().findViewById<SearchView>(R.id.sw_search_field).queryTextChanges()
                .skipInitialValue()
                .debounce(400, TimeUnit.MILLISECONDS)
                .map { it.toString() }
                .subscribe(
                        channelsAdapter.filter::filter,
                        { CrashSilentHandler(it) }
                ))

        // Single channel changes are applied on the main thread, after the action mode is
        // invalidated.
        disposables.setAdd(viewModel.channelActionObservable
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { actionMode.invalidate() }
                .subscribe { onChannelAction(it) })

        // There is no observeOn here, so onChannelSelection runs on whichever thread the view
        // model emits on.
        disposables.setAdd(viewModel.channelSelections
                .subscribe(
                        { onChannelSelection(it) },
                        { CrashSilentHandler(it) }
                ))

        // Zone selections are delivered on the io scheduler, so selectedZone is set off the main
        // thread.
        disposables.setAdd(viewModel.zoneSelections
                .observeOn(Schedulers.io())
                .subscribe(
                        { onZoneSelection(it) },
                        { CrashSilentHandler(it) }
                ))

        // Each emission is a full list that replaces the adapter's contents in onNewChannels.
        disposables.setAdd(viewModel.channels
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { actionMode.invalidate() }
                .subscribe { onNewChannels(it) })
    }

    private fun pickInputType() = if (viewModel.isUserDigKbEnabled) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT

    /**
     * The input type is applied again on every resume, so a change to isUserDigKbEnabled shows up
     * when the fragment comes back.
     */
    override fun onResume() {
        super.onResume()
        val searchTextField =
            requireView().findViewById<SearchView>(R.id.sw_search_field)
        searchTextField?.inputType = pickInputType()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.feature_channel, menu)
    }

    /**
     * Each call adds a one-shot subscription. It takes the first zone selection, or
     * SelectZone(null) if the stream completes empty, and sets the icon level: 1 for a selected
     * zone, 0 otherwise.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val zones = menu.findItem(R.id.zones)
        zones?.isVisible = viewModel.zonesFeatureAvailable

        disposables.setAdd(viewModel.zoneSelections
                .first(SelectZone(null))
                .toObservable()
                .map { if (it.zone != null) ZONE_BTN_ACTIVE else ZONE_BTN_INACTIVE }
                .subscribe(
                        { action -> zones?.icon?.level = action },
                        { CrashSilentHandler(it) }
                ))

    }

    /**
     * Returning false for any other item lets other handlers process it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.zones) {
            viewModel.onZoneDialogRequest()
            return true
        }
        return false
    }

    private fun onNewChannels(channels: List<Channel>) {
        // The selection is cleared first, because the selected channel may not be in the new list.
        actionMode.clearSelection()
        channelsAdapter.clearAllItems()
        channelsAdapter.setNewData(channels)
    }

    /**
     * The when is used as an expression, so every branch must yield a value; this is why the last
     * branch ends with Unit.
     */
    private fun onChannelAction(action: ChannelAction) = when (action) {
        is ChannelRemove -> channelsAdapter.removeItem(action.channel)
        is ChannelUpdate -> {
            val channel = action.channel
            // A hidden channel is skipped only if it is neither emergency nor dynamic. For
            // example, a hidden dynamic channel is still updated.
            if (channel.isHidden && !channel.isEmergency && !channel.isDynamic) {
                // Hidden regular channels are not updated in the list
            } else {
                channelsAdapter.updateItem(channel)
            }
        }
        is ChannelsClear -> {
            actionMode.clearSelection()
            channelsAdapter.clearAllItems()
        }
        is ChannelsListUpdate -> {
            // Unlike onNewChannels, this replaces the data without clearing the action-mode
            // selection.
            channelsAdapter.setNewData(action.channels)
        }
        is CloseOnJoinChannel -> {
            activity?.let {
                // Pushes a fresh MainDrawerState to the drawer presenter scoped to the same
                // activity.
                ViewModelProviders.of(it).get(MainDrawerPresenter::class.java)
                    .mainDrawerState.onNext(MainDrawerState())
            }
            Unit
        }
    }

    private fun onChannelSelection(selection: SelectChannel) {
        // A null selection when nothing is selected is ignored, so the action mode is not touched.
        if (selection.channel == null && !actionMode.isSelected) return
        channelsAdapter.selectedChannel = selection.channel
        actionMode.selectItem(selection.channel, "")
    }

    private fun onZoneSelection(selection: SelectZone) {
        channelsAdapter.selectedZone = selection.zone
    }

    override fun onStop() {
        disposables.clear()
        super.onStop()
    }

    override fun onDestroyView() {
        // The selection is cleared before release, and the view model stops following the
        // lifecycle before the view goes.
        actionMode.clearSelection()
        actionMode.release()
        lifecycle.removeObserver(viewModel)
        deviceCustomizationTerm()
        super.onDestroyView()
    }

    private fun customizeHyteraDevice() {

        hytera = HyteraHardwareReceiver.instance

        var searchTextField = requireView().findViewById<SearchView>(R.id.sw_search_field)
        // The SearchView's inner text field is set to plain text with no transformation, so
        // characters are shown as typed.
        val searchText = searchTextField?.findViewById<View>(R.id.search_src_text) as TextView
        searchText.inputType = InputType.TYPE_CLASS_TEXT
        searchText.transformationMethod = null

        // The soft-left key acts as a backspace in the search field
        searchText.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT && keyEvent.action == KeyEvent.ACTION_DOWN)
            {
                // A DEL key down and up pair is sent to the field, which deletes one character.
                // Returning true consumes the soft-left key.
                var delDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
                var delUp = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)
                view?.onKeyDown(KeyEvent.KEYCODE_DEL, delDown)
                view?.onKeyUp(KeyEvent.KEYCODE_DEL, delUp)
                return@setOnKeyListener true
            }
            else
                return@setOnKeyListener false

        }

        // Runs 500 ms later and looks the search view up again through view?, so nothing happens
        // if the view is gone by then.
        searchTextField?.postDelayed({
            val  searchView = view?.findViewById<SearchView>(R.id.sw_search_field)

            if (searchView != null) {


                searchView.isFocusableInTouchMode = true
                searchView.isIconified = false
                // A D key-down is sent, then the query is set to empty with submit true, so the
                // field ends up expanded and empty before it takes focus.
                val action = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D)
                searchView.onKeyDown(KeyEvent.KEYCODE_D, action)
                searchView.setQuery("", true)
                searchView.requestFocusFromTouch()
                searchView.setOnClickListener {
                    val searchField: SearchView = searchView.findViewById(R.id.sw_search_field)
                    searchField.setIconified(false)
                }


            }
        }, 500);

    }

    /**
     * Called from onDestroyView; its body is empty.
     */
    private fun deviceCustomizationTerm() {
    }

    /**
     * With pads true, reserves Utils.dpToPx(metrics, 64) pixels at the end side of the search
     * field: right in left-to-right layouts, left in RTL, and right if the configuration is null.
     * With pads false, the padding goes back to zero.
     */
    private fun setHotButtonsPadding(pads:Boolean){

        if(pads) {
            context?.resources?.displayMetrics?.also {
                var hotKeyWidgetWidth = Utils.dpToPx(it, 64)
                context?.resources?.configuration?.also {
                    if (it.layoutDirection != View.LAYOUT_DIRECTION_RTL) {
                        requireView().findViewById<SearchView>(R.id.sw_search_field)?.setPadding(0, 0, hotKeyWidgetWidth, 0)
                    } else
                        requireView().findViewById<SearchView>(R.id.sw_search_field)?.setPadding(hotKeyWidgetWidth, 0, 0, 0)

                }
                    ?: requireView().findViewById<SearchView>(R.id.sw_search_field)?.setPadding(0, 0, hotKeyWidgetWidth, 0)

            }


        }
        else
            requireView().findViewById<SearchView>(R.id.sw_search_field)?.setPadding(0, 0, 0, 0)

    }

}
