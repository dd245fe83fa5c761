/*
 * Shows a cancellable, untitled dialog that lists channel zones from the zones feature, and lets
 * the user pick one as the current zone or clear it. When the view is created, the dialog
 * subscribes to the interactor's zone list on the main thread. Each emission replaces the
 * adapter's contents. The subscription is disposed in onDestroy. Binding a row compares the zone's
 * id with the interactor's current zone to style the selected row. Tapping a row, Cancel or the
 * title closes the dialog through the dialog manager.
 */
package com.norvivex.flex.features.channel_list.zones_view

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvivex.flex.R
import com.norvivex.flex.app.StateLossDialogFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.channel_zones.ChannelZonesFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.beans.ChannelZone
import com.norvivex.flex.utils.recycler.CollectionAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.extensions.LayoutContainer

class ZonesDialog : StateLossDialogFragment() {

    val zonesFeature = FeatureHelper(ChannelZonesFeature::class.java)
    /**
     * Set in onViewCreated and kept here so onDestroy can dispose the zone-list subscription.
     */
    private var zonesWatcher: Disposable? = null
    val zonesAdapter = ZonesAdapter()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        /* Dialog should be cancellable */
        dialog.setCancelable(true)

        return dialog

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.channel_zone_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The same manager supplies the divider orientation below, so the dividers always match
        // the list direction.
        val manager = LinearLayoutManager(activity)

        requireView().findViewById<RecyclerView>(R.id.contentLayout).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.contentLayout).adapter = zonesAdapter
        requireView().findViewById<RecyclerView>(R.id.contentLayout).addItemDecoration(DividerItemDecoration(requireContext(), manager.orientation))
        requireView().findViewById<TextView>(R.id.buttonCancel).setOnClickListener {
            // Cancel clears the current zone before closing, while tapping the title closes and
            // leaves the selection as it was.
            zonesFeature.use { it.zoneInteractor?.currentZone = null; finish() }
        }
        requireView().findViewById<TextView>(R.id.zoneTitle).setOnClickListener {
            finish()
        }
        // Returning true consumes the back key on the Cancel button. Any other key returns false
        // so normal handling still runs.
        val backKeyListener = View.OnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish()
                true
            } else {
                false
            }
        }
        requireView().findViewById<TextView>(R.id.buttonCancel).setOnKeyListener(backKeyListener)

        zonesFeature.use {
            // If the feature has no zone interactor, the chain yields null: no subscription is
            // made and the list stays empty. Stream errors go to CrashSilentHandler instead of
            // reaching the subscriber's default error path.
            zonesWatcher = it.zoneInteractor?.zonesList
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribe({ ml ->
                zonesAdapter.setNewData(ml)
            }, { t ->
                CrashSilentHandler(t)
            })
        }
    }

    /**
     * Closes by asking the dialog manager to remove this dialog class, rather than calling dismiss
     * directly.
     */
    fun finish() {
        ServiceManagers.get(IFlexDialogManager::class.java)?.removeDialog(ZonesDialog::class.java)
    }

    override fun onDestroy() {
        zonesWatcher?.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class ZonesAdapter :
            CollectionAdapter<ChannelZone, ZonesHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZonesHolder {
            return ZonesHolder(LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.channel_zone_item, parent, false))
        }

        /**
         * Rebinds every visible row, so the selection highlight follows the interactor's current
         * zone each time the data is refreshed.
         */
        override fun onBindViewHolder(holder: ZonesHolder, position: Int) {
            val zone = elementAt(position)

            val bg: Drawable = holder.containerView.background
            // The row container's background level is forced to 2 on every bind, separately from
            // the inner background view that selectedState drives.
            bg.level = 2

            holder.zoneName.text = zone.name
            zonesFeature.use { chf ->
                holder.selectedState =
                        zone.id == chf.zoneInteractor?.currentZone?.id
                holder.containerView.setOnClickListener {
                    // Choosing a row writes it straight to the interactor as the current zone,
                    // then closes the dialog.
                    chf.zoneInteractor?.currentZone = zone
                    finish()
                }
            }
        }

        /**
         * Clears and refills the adapter, then notifies a full data change. An empty collection
         * leaves an empty list.
         */
        fun setNewData(data: Collection<ChannelZone>) {
            clear()
            addAll(data)
            notifyDataSetChanged()
        }
    }

    inner class ZonesHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Level values given to the background drawable and to the mark image: 1 when the row is
         * selected, 0 when it is not.
         */
        val ZONE_BTN_ACTIVE = 1
        var ZONE_BTN_INACTIVE = 0

        /**
         * The setter applies all selected styling at once: the text's selected flag, the
         * background and mark levels, and green_1 or white text.
         */
        var selectedState: Boolean = false
            set(selectedZone: Boolean) {
                field = selectedZone
                zoneName.isSelected = selectedZone
                val bg: Drawable = backgroundView.background
                bg.level = if (selectedZone) ZONE_BTN_ACTIVE else ZONE_BTN_INACTIVE
                imageMark.setImageLevel(if (selectedZone) ZONE_BTN_ACTIVE else ZONE_BTN_INACTIVE)
                zoneName.setTextColor(ContextCompat.getColor(requireContext(), if (selectedZone) R.color.green_1 else R.color.white))
            }

        /**
         * Each child view is looked up once per holder, when the holder is created, not on every
         * bind.
         */
        val zoneName: TextView = with(containerView) { findViewById(R.id.tv_zone_name) }
        val imageMark: ImageView = with(containerView) { findViewById(R.id.iv_mark) }
        val backgroundView: ViewGroup = with(containerView) { findViewById<ConstraintLayout>(R.id.background_layout) }
    }
}
