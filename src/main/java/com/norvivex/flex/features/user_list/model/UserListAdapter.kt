/*
 * Shows users in a RecyclerView, keeping a full raw list and a filtered, sorted display list that
 * every row binds from. Any change to the data, the private-book mode or the multi-check mode
 * reruns the inner filter with the last query. Android's Filter runs performFiltering on a worker
 * thread and publishResults on the main thread, which swaps in the new display list and redraws.
 * Rows also carry selection, multi-check boxes, an icon level built from status bits and a name
 * size taken from the font-size preference.
 */
package com.norvivex.flex.features.user_list.model

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norvivex.flex.R
import com.norvivex.flex.features.StatusViewHolder
import com.norvivex.flex.features.UserListCheckMode
import com.norvivex.flex.service.model.User

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class UserListAdapter(
    appContext: Context,
    private val onClickHandler: (ClickEvent) -> Unit,
    private val comparator: Comparator<User>?
) : RecyclerView.Adapter<UserListAdapter.UserListViewHolder>(), Filterable {

    inner class UserListViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {

        val imagePhone: ImageView = itemView.findViewById(R.id.imgPhone)
        val userName: TextView = itemView.findViewById(R.id.tvUserName)
        val description: TextView = itemView.findViewById(R.id.tvDescription)
        val backgroundView: View = itemView
        val featureStatuses: StatusViewHolder<User> = StatusViewHolder(itemView.findViewById<LinearLayout>(R.id.llStatusContainer))
        /**
         * Pixel size from getDimension; onBindViewHolder multiplies it by the font-size factor, so
         * the base is read once per holder.
         */
        val baseTextSize = itemView.context.resources.getDimension(R.dimen.text_size_user_main)
        val checkUser = itemView.findViewById<CheckBox>(R.id.checkUser)

        /**
         * Mirrors the flag onto itemView.isSelected so the row's state-based drawables show the
         * selection.
         */
        var itemSelected = false
            set(value) {
                itemView.isSelected = value
                field = value
            }
    }

    inner class UserListFilter : Filter() {
        private var lastQuery = ""
        /**
         * Same trimming as in performFiltering, so a rerun matches a typed query even though
         * lastQuery stores the untrimmed text.
         */
        private val lastQueryPrepared
            get() = if (ignoreLeadingZeroAtFilter) ignoreLeadingZero(lastQuery) else lastQuery

        private fun ignoreLeadingZero(text: String): String = text.trimStart('0')

        /**
         * Filter.filter works asynchronously, so the display list changes only later, in
         * publishResults.
         */
        fun refreshWithLastQuery() = filter(lastQueryPrepared)

        /**
         * Example: with leading-zero trimming on, "0042" becomes "42" and matches user id 42 or
         * 142. An empty query keeps all users, or only book users in private mode. The check mode
         * then narrows the result.
         */
        override fun performFiltering(query: CharSequence?): Filter.FilterResults {
            val filterResults = FilterResults()
            lastQuery = query.toString()
            val filterQuery = if (ignoreLeadingZeroAtFilter) ignoreLeadingZero(query.toString()) else query.toString()
            val resultsList = when {
                filterQuery.isNotEmpty() ->
                    rawUsersList
                            .mapNotNull { user ->
                                if (userBookPrivateMode) {
                                    if (checkIfBookContainUser(user) && userMeetQuery(user, filterQuery)) user else null
                                } else {
                                    if (userMeetQuery(user, filterQuery)) user else null
                                }
                            }

                userBookPrivateMode -> rawUsersList.filter { user ->
                    checkIfBookContainUser(user)
                }

                else -> ArrayList(rawUsersList)
            }
            filterResults.values = when (userListMultiCheckMode) {
                // PTV calls need both the PTV flag and the online flag; FDX calls need only the
                // online flag.
                UserListCheckMode.PTV_CALL -> resultsList.filterTo(mutableListOf()) { user -> user.isPTVCall && user.isOnline }
                UserListCheckMode.FDX_CALL -> resultsList.filterTo(mutableListOf()) { user -> user.isOnline }
                else -> resultsList
            }
            return filterResults
        }

        /**
         * Case-insensitive substring match on name, id, channel name or session. A null channel
         * counts as no match, since the elvis operand binds tighter than the ||.
         */
        private fun userMeetQuery(user: User, filter: String): Boolean =
            user.name.contains(filter, ignoreCase = true)
                    || user.id.toString().contains(filter, ignoreCase = true)
                    || user.channel?.name?.contains(filter, ignoreCase = true) ?: false
                    || user.session.toString().contains(filter, ignoreCase = true)

        /**
         * Runs on the main thread. It sorts with the optional comparator, replaces the display
         * list, redraws, and may then move the selection to the new first row.
         */
        override fun publishResults(query: CharSequence?, results: Filter.FilterResults?) {
            @Suppress("UNCHECKED_CAST")
            var sortedList = (results?.values as List<User>?).orEmpty()

            if (comparator != null)
                sortedList = sortedList.sortedWith(comparator)

            displayUsersList = sortedList
            notifyDataSetChanged()

            // Select first item on search
            if (selectFirstUserByDefault)
                selectFirstUser()
        }
    }

    companion object {
        /**
         * Factors applied to the holder's base text size for the matching font-size preference
         * value.
         */
        const val FONT_MULTIPLIER_LARGE = 1.2F
        const val FONT_MULTIPLIER_EXTRA_LARGE = 1.5F
        const val FONT_MULTIPLIER_LARGEST = 2.0F
    }

    // UserCheckerFunction States
    @Volatile
    var userBookPrivateMode = false
        set(value) {
            // Skips a refilter when the value is unchanged.
            if (value != field) {
                field = value
                userListFilter.refreshWithLastQuery()
            }
        }

    /**
     * Colours for rows in the current channel versus other, channel-less or offline rows.
     */
    private val userCurChannel = getColorStateList(appContext, R.color.text_1_main)
    private val userOtherChannel = getColorStateList(appContext, R.color.text_2_main)
    private val descriptionCurChannel = getColorStateList(appContext, R.color.text_1_sub)
    private val descriptionOtherChannel = getColorStateList(appContext, R.color.text_2_sub)

    /**
     * From API 23 the two-argument overload is used, with a null theme; older versions use the
     * deprecated one.
     */
    private fun getColorStateList(ctx: Context, listResId: Int): ColorStateList =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ctx.resources.getColorStateList(listResId, null)
        } else {
            @Suppress("DEPRECATION")
            ctx.resources.getColorStateList(listResId)
        }

    // Font size Data

    private val resources = appContext.resources

    /**
     * Copy-on-write lists let the filter's worker thread iterate while the main thread replaces or
     * edits them.
     */
    private var rawUsersList: MutableList<User> = CopyOnWriteArrayList()
    private var displayUsersList: List<User> = CopyOnWriteArrayList()

    /**
     * Redraws every row so the highlight moves. It does not update selectedUserPosition; the
     * select methods set that themselves.
     */
    var selectedUser: User? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private val dateFormat = SimpleDateFormat("HH:mm - dd.MM.yyyy", Locale.ENGLISH)

    private val userListFilter = UserListFilter()

    var selectFirstUserByDefault = false
    var ignoreLeadingZeroAtFilter = false

    /**
     * The default rejects every user, so private mode shows an empty list until a real check is
     * set.
     */
    @Volatile
    var checkIfBookContainUser: (User) -> Boolean = { false }

    /**
     * -1 means nothing selected. Only the select methods change it.
     */
    var selectedUserPosition = -1

    @Volatile
    var userListMultiCheckMode: UserListCheckMode = UserListCheckMode.NONE
        set(value) {
            // Checked users from the previous mode are dropped. The list is refiltered because PTV
            // and FDX modes hide some users.
            if (value != field) {
                field = value
                checkedUsers.clear()
                userListFilter.refreshWithLastQuery()
            }
        }
    val checkedUsers = mutableSetOf<User>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserListViewHolder {
        return UserListViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(
                    R.layout.user_view,
                    parent, false
                )
        )
    }

    /**
     * Out-of-range positions, including -1, give null instead of throwing.
     */
    fun getUserByPosition(position: Int): User? =
        if (displayUsersList.size > position && position >= 0) displayUsersList[position]
        else null

    override fun getItemCount(): Int = displayUsersList.size
    override fun getFilter(): Filter = userListFilter


    override fun onBindViewHolder(holder: UserListViewHolder, position: Int) {
        val user = displayUsersList[position]
        val channel = user.channel

        // Compares ids, so a row keeps its highlight after its User object is replaced by
        // updateSingleUser.
        holder.itemSelected = selectedUser?.id == user.id

        // Features status
        holder.featureStatuses.update(user)

        // Bit flags passed to setImageLevel on the phone icon. Example: an online, non-priority,
        // unmuted user listening to another muted channel gets 0b1 | 0b100 | 0b1000 = 13.
        var conditionsMask = 0

        // Listeners are reattached on every bind. They read adapterPosition at click time and
        // ignore -1, when the row has no current position.
        holder.itemView.setOnLongClickListener {
            if (holder.adapterPosition != -1)
                onClickHandler(ClickEventLong(user, holder.adapterPosition))
            true
        }
        holder.itemView?.setOnClickListener {
            if (holder.adapterPosition != -1)
                onClickHandler(ClickEventNormal(user, holder.adapterPosition))
        }

        // Multi-check checkboxes
        holder.checkUser?.apply {
            visibility = if (userListMultiCheckMode != UserListCheckMode.NONE) View.VISIBLE else View.GONE
            // The tag is set before isChecked. A listener left from an earlier bind then fires
            // with this row's user and its current checked state, so checkedUsers stays unchanged.
            tag = user
            isChecked = checkedUsers.contains(user)
            setOnCheckedChangeListener { buttonView, isChecked ->
                val userCheckBox = buttonView?.tag as User
                if (isChecked) checkedUsers.add(userCheckBox)
                else checkedUsers.remove(userCheckBox)
            }
        }

        if (user.isOnline) {
            // ───────────────────────────────
            // Online user, with or without channel
            // ───────────────────────────────

            if (channel != null && channel.isCurrent) {
                holder.userName.setTextColor(userCurChannel)
                holder.description.setTextColor(descriptionCurChannel)
                // Background levels are 0 for the current channel, 1 for another channel or none,
                // and 2 for offline.
                holder.backgroundView.background.level = 0

                // Highlight audio muted
                if (channel.isMuted) {
                    conditionsMask = conditionsMask or 0b10000
                }
            } else {
                // Listening another channel
                conditionsMask = if (channel?.isListening == true) conditionsMask or 0b1 else conditionsMask
                conditionsMask = conditionsMask or 0b100
                holder.userName.setTextColor(userOtherChannel)
                holder.description.setTextColor(descriptionOtherChannel)
                holder.backgroundView.background.level = 1
            }
            holder.userName.text = user.name
            holder.description.text = channel?.name ?: holder.itemView?.context?.getString(R.string.feature_user_list_no_channel)

            // The user-muted bit wins over the other-channel-muted bit, and priority users get
            // neither.
            if (!user.isPriority && user.isMuted) {
                // Highlight channel muted
                conditionsMask = conditionsMask or 0b10
            } else if (!user.isPriority && channel != null && !channel.isCurrent && channel.isMuted) {
                conditionsMask = conditionsMask or 0b1000
            }
        } else {
            // ───────────────────────────────
            // Offline user, clean card, no online details, only username
            // ───────────────────────────────
            conditionsMask = conditionsMask or 0b100000
            holder.userName.setTextColor(userOtherChannel)
            holder.description.setTextColor(descriptionOtherChannel)
            holder.backgroundView.background.level = 2
            holder.userName.text = user.name
            holder.description.text = ""
            user.lastOnline?.let {
                // Set last online status, unless the time is the unix epoch
                if (it.compareTo(Date(0)) != 0)
                    holder.description.text = dateFormat.format(it)
            }
        }
        holder.imagePhone.setImageLevel(conditionsMask)



        // Font size adjustments.
        val normalFontSizeVal = resources.getString(R.string.font_size_normal_value)
        val largeFontSizeVal = resources.getString(R.string.font_size_large_value)
        val extraLargeFontSizeVal = resources.getString(R.string.font_size_extra_large_value)
        val largestFontSizeVal = resources.getString(R.string.font_size_largest_value)

        // The preference is read on each bind and compared with the resource strings. Example: a
        // 16px base with the large value gives 19.2px. Unknown values keep the base size.
        val newTextSize =
            when (PreferenceManager.getDefaultSharedPreferences(holder.itemView?.context)
                ?.getString("font_size", normalFontSizeVal) ?: normalFontSizeVal
            ) {
                largeFontSizeVal -> holder.baseTextSize * FONT_MULTIPLIER_LARGE
                extraLargeFontSizeVal -> holder.baseTextSize * FONT_MULTIPLIER_EXTRA_LARGE
                largestFontSizeVal -> holder.baseTextSize * FONT_MULTIPLIER_LARGEST
                else -> holder.baseTextSize
            }

        // Only the name is resized; the description keeps its layout size.
        holder.userName.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize)
    }

    /**
     * Copies the caller's collection, so the caller's later edits don't reach the adapter, then
     * refilters.
     */
    fun setNewData(usersList: Collection<User>) {
        rawUsersList = CopyOnWriteArrayList(usersList)
        userListFilter.refreshWithLastQuery()
    }

    /**
     * The current user is removed rather than shown. Others are matched by id: replaced in place
     * if found, otherwise appended. Display order still comes from the comparator after filtering.
     */
    fun updateSingleUser(user: User) {
        if (user.isCurrent) {
            rawUsersList.remove(user)
            userListFilter.refreshWithLastQuery()
            return
        }

        val userIndex = rawUsersList.indexOfFirst { it.id == user.id }

        if (userIndex > -1) rawUsersList[userIndex] = user
        else {
            rawUsersList.add(user)
        }

        userListFilter.refreshWithLastQuery()
    }

    fun deleteSingleUser(user: User) {
        // Refilters only when remove reports that something was removed.
        if (rawUsersList.remove(user))
            userListFilter.refreshWithLastQuery()
    }

    fun refresh() {
        userListFilter.refreshWithLastQuery()
    }

    /**
     * Setting selectedUser already redraws the rows; the position is recorded alongside it.
     */
    fun selectFirstUser() {
        if (displayUsersList.isEmpty()) return
        selectedUser = displayUsersList[0]
        selectedUserPosition = 0
        notifyDataSetChanged()
    }

    /**
     * indexOf relies on User equality. A selection that is absent from the display list jumps to
     * the first row, and the last row stays selected. Example: with three rows and index 2
     * selected, nothing changes.
     */
    fun selectNextUser() {
        if (displayUsersList.isEmpty()) return
        val userIndex = displayUsersList.indexOf(selectedUser)
        if (userIndex == -1) {
            selectFirstUser()
            return
        }
        if (userIndex == displayUsersList.size - 1) return
        selectedUser = displayUsersList[userIndex + 1]
        selectedUserPosition = userIndex + 1
        notifyDataSetChanged()
    }

    /**
     * Mirror of selectNextUser: an unknown selection goes to the first row, and row 0 stays put.
     */
    fun selectPreviousUser() {
        if (displayUsersList.isEmpty()) return
        val userIndex = displayUsersList.indexOf(selectedUser)
        if (userIndex == -1) {
            selectFirstUser()
            return
        }
        if (userIndex == 0) return
        selectedUser = displayUsersList[userIndex - 1]
        selectedUserPosition = userIndex - 1
        notifyDataSetChanged()
    }
}
