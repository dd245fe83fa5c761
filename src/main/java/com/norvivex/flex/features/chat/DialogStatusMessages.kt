/*
 * Shows a dialog listing the status messages passed in its arguments. Choosing one reports it to
 * the listener registered through setOnStatusMessageSelectedListener and then closes the dialog.
 * If no listener is set, clicks do nothing and the dialog stays open. The adapter is built on
 * first access in onViewCreated.
 */
package com.norvivex.flex.features.chat

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.norvivex.flex.R
import com.norvivex.flex.app.StateLossDialogFragment
import com.norvivex.flex.app.NorvivexTypeface
import com.norvivex.flex.service.model.StatusMessage

class DialogStatusMessages : StateLossDialogFragment(), View.OnClickListener {
    private var mListener: OnStatusMessageSelectedListener? = null

    /**
     * The arguments must contain a parcelable array under STATUSES whose elements are all
     * StatusMessage. Otherwise the !! or the cast throws. The list keeps the array's order.
     */
    private val statusAdapter: ArrayAdapter<StatusMessage> by lazy {
        val statuses = arguments!!.getParcelableArray(STATUSES)
        val smList = mutableListOf<StatusMessage>()
        statuses.forEach {
            smList.add(it as StatusMessage)
        }
        StatusAdapter(smList.toList())
    }

    interface OnStatusMessageSelectedListener {
        fun onStatusMessageSelected(sm: StatusMessage?)
    }

    /**
     * Handles clicks on views whose tag holds a StatusMessage, with the same listener check as a
     * row click.
     */
    override fun onClick(view: View) {
        if (mListener != null) {
            val sm = view.tag as StatusMessage

            mListener?.onStatusMessageSelected(sm)
            dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.status_message_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tvStatusTitle).typeface = NorvivexTypeface.BOLD

        requireView().findViewById<ListView>(R.id.listStatusMessages).apply {
            adapter = statusAdapter
            onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                onStatusItemClick(parent, view, position, id)
            }
        }
    }

    private fun onStatusItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (mListener != null) {
            // The position indexes the adapter list, which follows the argument array's order.
            val sm = statusAdapter.getItem(position)

            mListener?.onStatusMessageSelected(sm)
            dismiss()
        }
    }

    fun setOnStatusMessageSelectedListener(listener : OnStatusMessageSelectedListener) {
        mListener = listener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The window feature is requested before super, since a window feature must be set before
        // the dialog's content is added.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onActivityCreated(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Bundle key under which callers pass the status array.
         */
        const val STATUSES = "statuses"
    }

    /**
     * Inner so that it can use the fragment's activity as its context, which means it may only be
     * built while the fragment is attached.
     */
    inner class StatusAdapter (statuses : List<StatusMessage>) : ArrayAdapter<StatusMessage>(activity, R.layout.status_message_view, statuses) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            // A recycled row is reused, and a new one is inflated only when none is given.
            val row = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.status_message_view, parent, false)
            val sm = getItem(position) as StatusMessage

            // Every row sets its background to level 1.
            row?.background?.level = 1

            // The title id comes from a different R class than the label id below.
            val tvTitle = row?.findViewById<View>(com.norvivex.flex.airsys.R.id.tvStatusTitle) as? TextView
            val tvDesc = row?.findViewById<View>(R.id.tvStatusLabel) as? TextView

            tvTitle?.text = sm.label
            tvDesc?.text = sm.content

            return row
        }
    }
}
