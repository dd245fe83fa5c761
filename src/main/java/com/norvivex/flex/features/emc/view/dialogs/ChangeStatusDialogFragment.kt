/*
 * Shows a non-cancelable, untitled dialog listing the status values the EMC manager offers for one
 * order. Tapping a row sends that status to the manager and then dismisses. When the
 * share-location feature is enabled, the last known location is sent with it as a
 * "latitude,longitude" string. The order id must be set through setIdOrder before showing, and is
 * saved and restored across recreation. OrderAdapter renders each status integer as a string
 * resource in a bold title.
 */
package com.norvivex.flex.features.emc.view.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.norvivex.flex.R
import com.norvivex.flex.app.NorvivexTypeface
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emc.EmcFeature
import com.norvivex.flex.features.share_location.ShareLocationFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.feature.FeatureManager

class ChangeStatusDialogFragment : DialogFragment() {
    private var mOrderId = -1
    fun setIdOrder(idOrder: Int) {
        mOrderId = idOrder
    }

    private val emcFeature = FeatureHelper(EmcFeature::class.java)

    /**
     * Resolved when the fragment is constructed; the !! throws if no FeatureManager is registered
     * at that moment.
     */
    private val featureManager = ServiceManagers.get(FeatureManager::class.java)!!

    private val mShareLocationFeature = FeatureHelper(ShareLocationFeature::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isCancelable = false
        // The window background and the no-title request are set before the layout is inflated,
        // since requestFeature must be called before the window's content is added.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_order_change_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (mOrderId == -1) {
            mOrderId = savedInstanceState?.getInt("mOrderId") ?: -1
        }

        view.findViewById<TextView>(R.id.tvTitle)?.apply {
            typeface = NorvivexTypeface.BOLD
        }

        emcFeature.use {emcFeature->
            view.findViewById<ListView>(android.R.id.list)?.apply {
                // Status items are fetched once, when the view is created; the list does not
                // refresh if the order's state changes while the dialog is open.
                adapter = OrderAdapter(emcFeature.manager.getStatusItems(mOrderId))
            }
        }

        view.findViewById<ListView>(android.R.id.list)?.apply {
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                emcFeature.use { emcFeature ->
                    val item = view.findViewById<ListView>(android.R.id.list)?.adapter?.getItem(position) as Int?

                    if (featureManager.isFeatureEnabled(ShareLocationFeature::class.java)) {
                        mShareLocationFeature.use { shareLocationFeature ->
                            val location =
                                shareLocationFeature.lastKnownLocation?.let { it.latitude.toString() + "," + it.longitude.toString() }
                            emcFeature.manager.updateOrderStatus(mOrderId, item as Int, location)
                        }
                    } else {
                        emcFeature.manager.updateOrderStatus(mOrderId, item as Int, null)
                    }

                    dismiss()
                }
            }
        }

        view.findViewById<ImageButton>(R.id.backBtn)?.setOnClickListener {
            dismiss()
        }

        view.findViewById<Button>(R.id.btn_no)?.setOnClickListener {
            dismiss()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("mOrderId", mOrderId)
    }

    inner class OrderAdapter(statusItems: List<Int>) :
        ArrayAdapter<Int>(this@ChangeStatusDialogFragment.activity!!, R.layout.order_status_view, statusItems) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            if (convertView == null) {
                val inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.order_status_view, parent, false)

                val drawableBackground = view.findViewById<View>(R.id.llStatusMessage).background
                // The background level is set only on freshly inflated rows; recycled rows keep
                // the level they were given when first inflated.
                drawableBackground.level = 1
            } else
                view = convertView

            val item = getItem(position)

            val textViewTitle = view.findViewById<TextView>(R.id.tvStatusTitle)
            textViewTitle.typeface = NorvivexTypeface.BOLD

            // Each status value is passed to setText as a string resource id, so every value from
            // getStatusItems must be a valid string resource.
            textViewTitle.setText(item!!)

            return view
        }
    }
}
