/*
 * Displays a filterable list of channels in a RecyclerView, showing each channel's name, user
 * count, status and highlight state. Every channel is kept in rawData, keyed by id and guarded by
 * its own lock. Every change to that map (setNewData, updateItem, removeItem, clearAllItems) or to
 * selectedZone re-runs ChannelListFilter with the last query. The filter computes the visible,
 * sorted list on Android's filter worker thread, and publishResults hands it to setFilteredData on
 * the UI thread. That method rebuilds displayData from the ChannelManager's own channel instances,
 * and ChannelListHolder binds the rows from displayData.
 */
package com.norvivex.flex.features.channel_list.channels_view

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norvivex.flex.R
import com.norvivex.flex.features.StatusViewHolder
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.utils.beans.ChannelZone

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import kotlinx.android.extensions.LayoutContainer

/**
 * Click and long-click callbacks receive the bound Channel; chnManager is used only by the zone
 * check in the filter.
 */
class ChannelListAdapter(
    appCtx: Context,
    private val doOnClick: (Channel) -> Unit,
    private val doOnLongClick: (Channel) -> Unit,
    private val chnManager: ChannelManager?
) : RecyclerView.Adapter<ChannelListAdapter.ChannelListHolder>(), Filterable {

    /**
     * Formatted later with the visible user count, so a count of 5 yields the tag text followed by
     * ": 5".
     */
    private val groupUserTag = appCtx.resources.getString(R.string.group_users_tag) + ": %d"

    private val textMain1 = getColorList(appCtx, R.color.text_1_main)
    private val textMain2 = getColorList(appCtx, R.color.text_2_main)

    private val sharedPrefs: SharedPreferences? = PreferenceManager.getDefaultSharedPreferences(appCtx)

    private val resources = appCtx.resources

    /**
     * Looked up once at construction and read by the filter for the current user's emergency flags
     * and id.
     */
    private val userManager = ServiceManagers[UserManager::class.java]

    private val channelManager = ServiceManagers[ChannelManager::class.java]

    private val channelFilter = ChannelListFilter()

    /**
     * Holds every channel keyed by id, so an update with an existing id replaces the entry instead
     * of adding a duplicate.
     */
    private val rawData: HashMap<Int, Channel> = HashMap()

    /**
     * Only touched from the UI thread: the setters and publishResults write it, and the adapter
     * callbacks read it.
     */
    private var displayData: MutableList<Channel> = ArrayList()

    /**
     * Assigning this forces every row to rebind so only the row whose id matches is shown as
     * selected.
     */
    @Volatile
    var selectedChannel: Channel? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Assigning this re-runs the filter because isZoneContainChannel reads it.
     */
    @Volatile
    var selectedZone: ChannelZone? = null
        set(value) {
            field = value
            channelFilter.refreshWithLastQuery()
        }

    /**
     * Each filtered channel is swapped for the ChannelManager instance with the same id. Channels
     * the manager does not hold are dropped, and if the manager is absent the list ends up empty.
     */
    private fun setFilteredData(data: List<Channel>) {
        Log.i("channelManagement", "setFilteredData name -> " + data.size)
        displayData.clear()
        data.forEach { channel ->
            channelManager?.channels?.firstOrNull { it.id == channel.id }?.let {
                displayData.add(it)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * The visible list is emptied and redrawn before rawData is replaced, so rows stay blank until
     * the asynchronous filter publishes the new result.
     */
    fun setNewData(data: Collection<Channel>) {
        displayData.clear()
        notifyDataSetChanged()
        synchronized(rawData) {
            rawData.clear()
            rawData.putAll(data.associateBy { it.id })
        }
        channelFilter.refreshWithLastQuery()
    }

    fun updateItem(item: Channel) {
        Log.i("channelManagement", "updateItem -> " + item.name)
        synchronized(rawData) { rawData[item.id] = item }
        channelFilter.refreshWithLastQuery()
    }

    /**
     * The filter only re-runs when an entry with that id was actually removed, because remove
     * returns null otherwise.
     */
    fun removeItem(item: Channel) {
        synchronized(rawData) { rawData.remove(item.id) }?.let {
            channelFilter.refreshWithLastQuery()
        }
    }

    fun clearAllItems() {
        displayData.clear()
        notifyDataSetChanged()
        synchronized(rawData) { rawData.clear() }
        channelFilter.refreshWithLastQuery()
    }

    override fun getFilter(): Filter = channelFilter

    override fun getItemCount(): Int = displayData.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelListHolder {
        val vh = LayoutInflater.from(parent.context)
                .inflate(R.layout.channel_item, parent, false)
                .let(::ChannelListHolder)
        return vh
    }

    /**
     * Reads adapterPosition rather than the passed position and skips binding while the holder has
     * no valid position.
     */
    override fun onBindViewHolder(vh: ChannelListHolder, position: Int) {
        val idx = vh.adapterPosition
        if (idx != RecyclerView.NO_POSITION) {
            vh.bindView(displayData[idx])
        }
    }

    /**
     * From API 23 the overload that takes a theme is used (here with none); older versions fall
     * back to the deprecated one.
     */
    @Suppress("DEPRECATION")
    private fun getColorList(ctx: Context, res: Int): ColorStateList =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ctx.resources.getColorStateList(res, null)
            } else {
                ctx.resources.getColorStateList(res)
            }

    inner class ChannelListHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Lazy so that statusContainerLayout, declared below, is already assigned when the
         * StatusViewHolder is first built in bindView.
         */
        private val svhStatuses by lazy { StatusViewHolder<Channel>(statusContainerLayout) }

        private val statusContainerLayout: ViewGroup? = containerView.findViewById<LinearLayout>(R.id.llStatusContainer)
        private val channelTextView: TextView? = containerView.findViewById(R.id.tvChannel)
        private val listItem: View? = containerView
        private val usersCountTextView: TextView? = containerView.findViewById(R.id.tvUsersCount)
        private val settingsButton: ImageView? = containerView.findViewById(R.id.btnSetting)

        /**
         * Listeners are reset on every bind so they capture the channel now shown by this recycled
         * view.
         */
        fun bindView(channel: Channel) {
            containerView.setOnLongClickListener {
                doOnLongClick(channel)
                return@setOnLongClickListener true
            }

            containerView.setOnClickListener {
                doOnClick(channel)
                // Clearing the selection after the callback triggers a full rebind that removes
                // the selected highlight.
                selectedChannel = null
            }

            val normalFontItemSize = resources.getString(R.string.font_size_normal_value)
            val largeFontItemSize = resources.getString(R.string.font_size_large_value)
            val extraLargeFontItemSize = resources.getString(R.string.font_size_extra_large_value)
            val largestFontItemSize = resources.getString(R.string.font_size_largest_value)
            // The stored preference is compared with the size option strings from resources; a
            // missing preference counts as the normal size.
            val sizeText = sharedPrefs?.getString(KEY_FONT_SIZE, normalFontItemSize)
            val textSize = containerView.context
                    .resources.getDimension(R.dimen.text_size_grop_main)
            // Sizes scale the base dimension, e.g. a 20px base gives 24px, 30px and 40px for
            // large, extra large and largest.
            val largeFontSize = textSize * FONT_RATITO_LARGE
            val extraLargeFontSize = textSize * FONT_RATITO_EXTRA_LARGE
            val largestFontSize = textSize * FONT_RATITO_LARGEST

            if (sizeText == largeFontItemSize) channelTextView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeFontSize)
            else if (sizeText == extraLargeFontItemSize) channelTextView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, extraLargeFontSize)
            else if (sizeText == largestFontItemSize) channelTextView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, largestFontSize)

            svhStatuses.update(channel)
            listItem?.isSelected = selectedChannel != null && selectedChannel?.id == channel.id
            channelTextView?.text = channel.name
            usersCountTextView?.text = String.format(Locale.ENGLISH, groupUserTag, channel.visibleUserCount)
            // Builds a bit mask for the settings icon: a muted, listening channel gives 4 or 2 =
            // 6.
            var level = if (channel.isMuted) LVL_IMG_MUTED else LVL_IMG_NO_ACTIONS
            level = if (channel.isListening) level or LVL_IMG_LISTEN else level
            
            // The current channel gets the active background when its channel manager reports it
            // active, and the pressed-active background when it reports inactive. A current
            // channel with no manager falls through to the normal branch.
            if (channel.isCurrent && ServiceManagers[ChannelManager::class.java]?.isCurrentChannelActive == true) {
                listItem?.background?.level = LVL_BG_ACTIVE
                channelTextView?.setTextColor(textMain1)
                usersCountTextView?.setTextColor(textMain1)
            } else if (channel.isCurrent && ServiceManagers[ChannelManager::class.java]?.isCurrentChannelActive == false) {
                listItem?.background?.level = LVL_BG_ACTIVE_PRESS
                channelTextView?.setTextColor(textMain1)
                usersCountTextView?.setTextColor(textMain1)
            } else {
                // Only non-current channels get the unmuted bit, e.g. an unmuted listening channel
                // gives 2 or 1 = 3.
                level = if (channel.isMuted) level else level or LVL_IMG_UNMUTED
                listItem?.background?.level = LVL_BG_NORMAL
                channelTextView?.setTextColor(textMain2)
                usersCountTextView?.setTextColor(textMain2)
            }

            // Applied last so an emergency channel's background overrides the level chosen above.
            if (channel.isEmergency) listItem?.background?.level = LVL_BG_EMERGENCY

            settingsButton?.setImageLevel(level)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    inner class ChannelListFilter : Filter() {
        /**
         * Remembered so that data or zone changes can re-run the most recent search.
         */
        var lastQuery: String = ""

        fun refreshWithLastQuery() {
            filter(lastQuery)
        }

        /**
         * Runs on the filter worker thread. It copies rawData under its lock so the list
         * operations below never see a map being changed. A non-empty query adds the name/id match
         * to the zone, emergency and active-call checks, and the result is ordered by Channel's
         * own comparison.
         */
        override fun performFiltering(query: CharSequence?): FilterResults {
            val sendEmergencyMessages = userManager?.currentUser?.getBooleanConfig("allow_em") ?: false
            val receiveEmergencyMessages = userManager?.currentUser?.getBooleanConfig("crisis_team_member") ?: false
            val results = FilterResults()

            lastQuery = query.toString()

            val channels = synchronized(rawData) { ArrayList(rawData.values) }
            val data = if (query != null && query.isNotEmpty()) {
                channels
                        .filter { isMatchQuery(it, query.toString()) && isMatchZone(it) }
                        .filter { isMatchEmergencyFlags(it, sendEmergencyMessages, receiveEmergencyMessages) }
                        .filter { isActiveCallMember(it) }
                        .sorted()
            } else {
                channels
                        .filter { isMatchZone(it) }
                        .filter { isMatchEmergencyFlags(it, sendEmergencyMessages, receiveEmergencyMessages) }
                        .filter { isActiveCallMember(it) }
                        .sorted()
            }
            results.values = data
            return results
        }

        /**
         * Matches the text case-insensitively against the name (empty when null) or the decimal
         * id, so "12" also matches id 312.
         */
        private fun isMatchQuery(channel: Channel, query: String) =
                (channel.name ?: "").contains(query, ignoreCase = true) ||
                        channel.id.toString().contains(query, ignoreCase = true)

        /**
         * Emergency channels always pass. A dynamic channel passes when it is chnManager's current
         * channel, or when the selected zone contains its parent. Any other channel passes only
         * when the zone contains its id.
         */
        private fun isMatchZone(channel: Channel) =
                channel.isEmergency ||
                        (channel.isDynamic && chnManager != null && chnManager.currentChannel != null && chnManager.currentChannel?.id == channel.id) ||
                        isZoneContainChannel(channel.id) ||
                        (isZoneContainChannel(channel.parent) && channel.isDynamic)

        /**
         * Non-emergency channels always pass. A crisis team member sees every emergency channel, a
         * user allowed to send sees only those whose emergency user id is their own id, and anyone
         * else sees none.
         */
        private fun isMatchEmergencyFlags(channel: Channel, sendEmergencyMessages: Boolean, receiveEmergencyMessages: Boolean) =
                when {
                    !channel.isEmergency -> true
                    receiveEmergencyMessages -> true
                    sendEmergencyMessages -> {
                        val emUserId = channel.emergencyUserId
                        userManager != null && emUserId == userManager.currentUser?.id
                    }
                    else -> false
                }

        /**
         * Hides channels with an active call unless the current user is a member of that call.
         */
        private fun isActiveCallMember(channel: Channel) = !channel.isActiveCall || channel.isActiveCallMember

        /**
         * With no zone selected, or a zone without a channel list, every id counts as contained.
         */
        private fun isZoneContainChannel(channelId: Int) = selectedZone?.channels?.contains(channelId) ?: true

        /**
         * Runs on the UI thread; a missing or wrongly typed result is treated as an empty list.
         */
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            @Suppress("UNCHECKED_CAST")
            setFilteredData(ArrayList(results?.values as? List<Channel> ?: emptyList()))
        }
    }

    companion object {

        private const val KEY_FONT_SIZE = "font_size"

        private const val FONT_RATITO_LARGE: Float = 1.2f

        private const val FONT_RATITO_EXTRA_LARGE: Float = 1.5f

        private const val FONT_RATITO_LARGEST: Float = 2f

        // Settings button image level bit flags
        private const val LVL_IMG_NO_ACTIONS = 0

        /**
         * Icon bits: 1 marks unmuted, 2 listening and 4 muted, so combinations stay distinct.
         */
        private const val LVL_IMG_LISTEN = 1 shl 1

        private const val LVL_IMG_MUTED = 1 shl 2

        private const val LVL_IMG_UNMUTED = 1

        // Item background drawable levels
        private const val LVL_BG_NORMAL = 1

        /**
         * Evaluates to 3; the emergency level is distinct from normal 1, active 0 and
         * active-pressed 4.
         */
        private const val LVL_BG_EMERGENCY = (1 shl 2) - 1

        private const val LVL_BG_ACTIVE = 0

        private const val LVL_BG_ACTIVE_PRESS = 4

    }
}
