/*
 * Shows a list of chats in a ListView and keeps it in step with a presenter obtained from the chat
 * feature. onCreateView inflates the list, hands it to the presenter and asks for a refill.
 * onResume locks the feature and binds this fragment to the presenter; onPause unbinds, unlocks
 * and pauses, so the two calls pair up across the lifecycle. updateItem redraws a single visible
 * row through the ChatViewHolder stored in that row's view tag, instead of redrawing the whole
 * list.
 */
package com.norvivex.flex.features.chat

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.norvivex.flex.R
import com.norvivex.flex.app.main.IFragmentPopper
import com.norvivex.flex.app.main.view.BaseFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.StatusViewHolder
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.user.UserManager
import java.text.SimpleDateFormat
import java.util.Locale

class ChatListFragment : BaseFragment() {

    private var mChatListView: ListView? = null
    private val chatFeature = FeatureHelper(ChatFeature::class.java)
    private lateinit var presenter : ChatListPresenter

    /**
     * Caches a row's views together with colors and text read once from resources, so update only
     * assigns values.
     */
    class ChatViewHolder(private val res: Resources) {

        internal val textMain1: ColorStateList = res.getColorStateList(R.color.text_1_main)
        internal val textMain2: ColorStateList = res.getColorStateList(R.color.text_2_main)
        internal val textSub1: ColorStateList = res.getColorStateList(R.color.text_1_sub)
        internal val textSub2: ColorStateList = res.getColorStateList(R.color.text_2_sub)
        internal val userOffline: String = res.getString(R.string.user_offline)
        var chat: Chat? = null
        var flChatView: View? = null
        var background: Drawable? = null
        var tvSender: TextView? = null
        var tvMessage: TextView? = null
        var tvTime: TextView? = null
        var svhStatuses: StatusViewHolder<Any>? = null

        /**
         * Hour and minute come first, then day.month.year, always with English locale rules.
         */
        internal val dateFormat = SimpleDateFormat("HH:mm - dd.MM.yyyy", Locale.ENGLISH)

        fun update(selected: Chat?) {
            // Does nothing until a chat has been assigned to this holder.
            val ch = chat ?: return

            svhStatuses?.update(ch)
            // Compared with equals, so the row is highlighted when it holds a chat equal to the
            // presenter's selection.
            flChatView?.isSelected = (chat == selected)

            // An unread count above zero uses the main colors and background level 0; zero or less
            // uses the secondary colors and level 1.
            if (ch.new > 0) {
                tvSender?.setTextColor(textMain1)
                tvMessage?.setTextColor(textSub1)
                tvTime?.setTextColor(textSub1)

                background?.level = 0
            } else {
                tvSender?.setTextColor(textMain2)
                tvMessage?.setTextColor(textSub2)
                tvTime?.setTextColor(textSub2)

                background?.level = 1
            }

            // The sender name is resolved on every update through the user and channel managers
            // taken from the service registry.
            tvSender?.text = ch.getName(ServiceManagers.get(UserManager::class.java), ServiceManagers.get(ChannelManager::class.java))

            tvMessage?.text = ch.getMessage(res)
            tvTime?.text = dateFormat.format(ch.time)
        }
    }

    override fun onResume() {
        super.onResume()

        // Locked before use here and unlocked in onPause, so the two calls must stay paired.
        chatFeature.lock()
        chatFeature.use { f ->
            f.getChatListPresenter(activity).bindView(this)
        }
        // The hosting activity must implement IFragmentPopper, or this cast throws.
        chatFeature.popOnDisable(activity as IFragmentPopper?)
    }

    override fun onPause() {
        super.onPause()

        chatFeature.use { f ->
            f.getChatListPresenter(activity)?.unbindView(this)
        }
        // Unbinding happens before unlocking, the reverse of the order in onResume.
        chatFeature.unlock()
        chatFeature.pause()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mChatListView = inflater.inflate(R.layout.chat_list, container, false) as ListView

        chatFeature.use { f ->
            presenter = f.getChatListPresenter(activity)
            presenter.setChatListFragment(this, mChatListView)
            presenter.refill()
        }

        return mChatListView
    }

    /**
     * Only a chat that is currently on screen is redrawn. ListView children cover visible rows
     * only, so the child index is the adapter position minus the first visible position. For
     * example, if the first visible row is 10 and the chat is at 12, child 2 is updated. A
     * position outside the visible range, including -1 for an unknown chat, changes nothing.
     */
    fun updateItem(c: Chat) {
        chatFeature.use { f ->
            val presenter = f.getChatListPresenter(activity)
            val pos = presenter.chatAdapter!!.getPosition(c)

            val firstPosition = mChatListView!!.firstVisiblePosition
            val lastPosition = mChatListView!!.lastVisiblePosition

            if (firstPosition <= pos && lastPosition >= pos) {
                val wantedChild = mChatListView!!.getChildAt(pos - firstPosition)
                if (wantedChild != null) {
                    val holder = wantedChild.tag as ChatViewHolder
                    holder.update(presenter.selectedItem)
                    // Needed because new text may change the row's height.
                    wantedChild.requestLayout()
                }
            }
        }
    }
}
