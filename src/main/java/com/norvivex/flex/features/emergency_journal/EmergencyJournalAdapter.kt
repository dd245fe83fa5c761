package com.norvivex.flex.features.emergency_journal

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.flex.R
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.FeatureActionMode
import com.norvivex.flex.features.emergency.model.toString
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeSet

/**
 * Provides the emergency journal list with a set of events.
 *
 */
class EmergencyJournalAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<EmergencyJournalAdapter.ViewHolder>() {

    /**
     * On click interface.
     */
    interface OnClick {
        fun onClick(event: EmergencyEventData)
    }

    /**
     * Adapter row view holder.
     */
    inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView), View.OnClickListener {

        var event: EmergencyEventData? = null
            private set
        val tvSender = itemView.findViewById<TextView>(R.id.tvSender)
        val tvMessage = itemView.findViewById<TextView>(R.id.tvMessage)
        val tvTime = itemView.findViewById<TextView>(R.id.tvTime)
        val llMessageView = itemView.findViewById<LinearLayout>(R.id.llMessageView)
        var itemPosition: Int = 0
            private set

        init {

            itemView.setOnClickListener(this)

        }

        fun setup(event: EmergencyEventData?, position: Int) {

            this.event = event
            this.itemPosition = position

            // Holders are recycled, so the highlight is recomputed on every bind from the
            // adapter-wide selected position.
            llMessageView.isSelected = selectedPosition == position

            // Throws if the user manager, the event or its userId is null; a missing user only
            // blanks the sender name below.
            val user = userManager!!.getUser(event!!.userId!!)
            // Rows from the current user align to the end with no sender name; all others align to
            // the start and show the sender.
            if (currentUser == user) {

                llMessageView.background.level = 6
                val lParam = llMessageView.layoutParams as FrameLayout.LayoutParams
                lParam.gravity = Gravity.END
                llMessageView.layoutParams = lParam
                tvSender.text = ""

            } else {

                llMessageView.background.level = 7
                val lParam = llMessageView.layoutParams as FrameLayout.LayoutParams
                lParam.gravity = Gravity.START
                llMessageView.layoutParams = lParam
                tvSender.text = user?.name ?: ""

            }

            tvMessage.text = event.toString(tvTime.resources)
            setTime(event)

        }

        private fun setTime(event: EmergencyEventData?) {

            val timePrefix = timePrefix(event)

            val date = event!!.date
            // Days are compared as "dd.MM.yyyy" strings, so an event from 23:59 yesterday shows a
            // full timestamp even a minute later.
            if (dayFormat.format(Date()) != dayFormat.format(date)) {

                tvTime.text = timePrefix + dateTime.format(date)

            } else {

                // Whole minutes since the event, e.g. 125 minutes gives "2 h 5 min". Zero or
                // negative values, including events dated in the future, fall to the "now" text.
                val time = ((Date().time - date.time) / 60000).toInt()
                val text = when {
                    time >= 60 -> String.format(tvTime.resources.getString(R.string.text_message_received_time_h_min_xml), time / 60, time % 60)
                    time > 0 -> tvTime.resources.getString(R.string.text_message_received_time_min, time)
                    else -> tvTime.resources.getString(R.string.text_message_received_time_now)
                }
                tvTime.text = timePrefix + text

            }

        }

        /**
         * A null started flag gives no prefix.
         */
        private fun timePrefix(event: EmergencyEventData?) = when (event?.started) {
            true -> tvTime.resources.getString(R.string.e_time_start)
            false -> tvTime.resources.getString(R.string.e_time_end)
            else -> ""
        }

        override fun onClick(v: View) {
            // Clicking the already selected row toggles the selection off and clears it in the
            // action mode.
            if (selectedPosition == itemPosition) {
                deselect()
                actionMode!!.clearSelection()
                return
            }
            // The old row is cleared first so that it is redrawn unselected before the new
            // position is stored.
            deselect()
            selectedPosition = itemPosition
            actionMode!!.selectItem(event, "")
            notifyItemChanged(itemPosition)
        }

    }


    /**
     * User manager and the current user.
     */
    private val userManager = ServiceManagers.get(UserManager::class.java)
    /**
     * Captured once when the adapter is built; rows compare against this instance.
     */
    private val currentUser = userManager!!.currentUser
    /**
     * Locale.ENGLISH keeps the digits and separators fixed whatever the device locale is.
     */
    private val dayFormat = SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH)
    private val dateTime = SimpleDateFormat("HH:mm - dd.MM.yyyy", Locale.ENGLISH)

    /**
     * Sorted set of all added events.
     */
    private val eventSet = TreeSet<EmergencyEventData>(EmergencyEventData.TimeComparator())

    /**
     * Adapter events array.
     */
    private var events: Array<EmergencyEventData> = arrayOf()

    /**
     * Selected item position.
     */
    private var selectedPosition = -1

    /**
     * Action mode.
     */
    private var actionMode: FeatureActionMode? = null

    /**
     * Creates adapter row view holder.
     *
     * @param parent Row parent holder.
     * @param viewType View type.
     * @return Created adapter row view holder.
     */
    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int): ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.message_view1, parent, false)
        return ViewHolder(view)
    }

    /**
     * Sets row events.
     *
     * @param holder Row view holder.
     * @param position Row position in events array.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get element from your data set
        // at this position and replace the contents of the view
        // with that element.
        holder.setup(events[position], position)
    }

    /**
     * Gets events array size.
     *
     * @return Events array size.
     */
    override fun getItemCount(): Int {
        return events.size
    }

    /**
     * Adds an events set to adapter.
     *
     * @param emergencyEvents Events set.
     */
    fun addEvents(emergencyEvents: Collection<EmergencyEventData>) {

        Logger.d { ("addEvents " + emergencyEvents.map { it to it.started }) }
        for (event in emergencyEvents) {
            // The TreeSet orders by event time, and an event that compares equal to one already
            // held is dropped as a duplicate.
            eventSet.add(event)
        }
        // The array snapshot gives positional access for binding and always follows the comparator
        // order.
        events = eventSet.toTypedArray()
        this.notifyDataSetChanged()

    }

    /**
     * Sets action mode.
     *
     * @param actionMode Action mode.
     */
    fun setActionMode(actionMode: FeatureActionMode?) {
        this.actionMode = actionMode
    }

    /**
     * Deselects current selected item.
     */
    fun deselect() {
        // -1 means nothing is selected. It is reset before notifying so that the rebind draws the
        // row unselected.
        if (selectedPosition != -1) {
            val previousPosition = selectedPosition
            selectedPosition = -1
            notifyItemChanged(previousPosition)
        }
    }

}
