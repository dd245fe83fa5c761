package com.norvivex.flex.features.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.R
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.ContextRunnable
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.chat.message_list.MessageListFragment
import com.norvivex.flex.features.chat.message_list.MessageListPresenter
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.TextAudioMessage
import com.norvivex.flex.service.model.User
import java.io.File

/**
 * Text, voice and file messages with users and channels over the PTT server. The message manager
 * exists only between enable and disable; observers and quote handlers set before enable are kept.
 */
class ChatFeature : IFeature {

    /** A screen that takes a quoted message into its input field. */
    interface QuoteHandler {
        fun handleQuote(quote: Quote)
    }

    private var manager: MessageManagerImpl? = null
    private var drawerAction: IAction? = null
    private var observer: IMessagesObserver? = null
    private var observedChannelId = MessageManagerImpl.DEFAULT_ID
    private var observedUserId = MessageManagerImpl.DEFAULT_ID
    private val quoteHandlers = LinkedHashSet<QuoteHandler>()
    private var chatListPresenter: ChatListPresenter? = null

    val messageListPresenter = MessageListPresenter()

    /** Never null: while disabled, an empty manager that drops sends. */
    val messageManager: MessageManager
        get() = manager ?: DummyMessageManager()

    override fun requestEnable(context: Context): Boolean = true

    override fun enable(ctx: Context) {
        manager = MessageManagerImpl(ctx).also {
            it.setMessageObserver(observer, observedChannelId, observedUserId)
        }
        observer?.onListChange()
        drawerAction = ActionBuilder(ctx, ChatFeature::class.java)
                .setTitle(R.string.feature_chat_title)
                .setIcon(R.drawable.ic_messages_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(25)
                .setClosable(true)
                .setFragment(FeatureUtils.newFragment(ChatListFragment::class.java.name, Bundle(), false, true))
                .build()
    }

    override fun disable() {
        manager?.stop()
        manager = null
        drawerAction = null
    }

    override fun getProtocolHandler(): IProtocolHandler? = manager

    override fun getDrawerAction(): IAction? = drawerAction

    override fun getEventsFilter(): Collection<Event>? = null

    fun getChatListPresenter(context: Context?): ChatListPresenter =
            chatListPresenter ?: ChatListPresenter().also { chatListPresenter = it }

    fun setMessageObserver(observer: IMessagesObserver?, channelId: Int, userId: Int) {
        this.observer = observer
        observedChannelId = channelId
        observedUserId = userId
        manager?.setMessageObserver(observer, channelId, userId)
    }

    fun removeMessageObserver(observer: IMessagesObserver?) {
        if (this.observer === observer) this.observer = null
        manager?.removeMessageObserver(observer)
    }

    /** Asks the server for the overview of all chats; the answer comes as a TAMessageList. */
    fun sendAllChatsReq() {
        if (manager == null) return
        val req = NorvivexProto.TAMessageReq.newBuilder()
                .setType(NorvivexProto.TAMessageReq.Type.AllChats)
                .setCount(0)
        ServiceManagers.get(ConnectionManager::class.java)?.sendTcpMessage(NorvivexProtocol.MessageType.TAMessageReq, req)
    }

    fun addQuoteHandler(handler: QuoteHandler) {
        quoteHandlers.add(handler)
    }

    fun removeQuoteHandler(handler: QuoteHandler) {
        quoteHandlers.remove(handler)
    }

    /**
     * A user, channel or chat gets the action that opens its messages; a message gets quote, and a
     * file message download or open.
     */
    override fun getActions(obj: Any?): List<IAction>? {
        if (manager == null) return null
        return when (obj) {
            is User -> listOf(chatAction(MessageListFragment.createUserArguments(obj.id)))
            is Channel -> listOf(chatAction(MessageListFragment.createChannelArguments(obj.id)))
            is Chat -> listOf(chatAction(if (obj.isChannel) MessageListFragment.createChannelArguments(obj.chatId / 2)
            else MessageListFragment.createUserArguments(obj.chatId / 2)))
            is TextAudioMessage -> messageActions(obj)
            else -> null
        }
    }

    private fun chatAction(args: Bundle): IAction =
            FeatureUtils.newAction(R.string.feature_user_chat_action, R.drawable.selector_action_messages, 100,
                    FeatureUtils.newFragment(MessageListFragment::class.java.name, args, false, false), ChatFeature::class.java)

    private fun messageActions(message: TextAudioMessage): List<IAction> {
        val actions = arrayListOf(FeatureUtils.newAction(R.string.chat_action_quote, R.drawable.ic_chat_quote, 30, true,
                ChatFeature::class.java, object : ContextRunnable {
            override fun run(context: Context) {
                val quote = Quote(message, context.getString(R.string.chat_quote_pattern))
                quoteHandlers.toList().forEach { it.handleQuote(quote) }
            }
        }))
        if (message.type != TextAudioMessage.TextAudioMessageType.FileTransfer) return actions
        if (message.fileTransferState == TextAudioMessage.FileTransferState.Downloaded) {
            actions.add(FeatureUtils.newAction(R.string.chat_action_open_file, R.drawable.ic_chat_file, 20, true,
                    ChatFeature::class.java, object : ContextRunnable {
                override fun run(context: Context) {
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", File(message.fileName))
                    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, message.mimeType)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }))
        } else if (message.fileTransferState != TextAudioMessage.FileTransferState.Downloading) {
            actions.add(FeatureUtils.newAction(R.string.chat_action_download_file, R.drawable.ic_chat_file, 20, true,
                    ChatFeature::class.java, object : ContextRunnable {
                override fun run(context: Context) {
                    manager?.downloadAttachment(message.msgId)
                }
            }))
        }
        return actions
    }

    /** Users, channels and chats with unread messages show their count. */
    override fun <T> getStatuses(obj: T?): List<IStatus<T>>? {
        if (obj !is User && obj !is Channel && obj !is Chat) return null
        return listOf(object : IStatus<T> {
            override fun getView(context: Context): View = TextView(context).apply {
                setBackgroundResource(R.drawable.ic_chat_unread)
                setTextColor(context.resources.getColor(R.color.white))
            }

            override fun modifyView(item: T, container: View) {
                val count = when (item) {
                    is User -> messageManager.getUserNewCount(item.id)
                    is Channel -> messageManager.getChannelNewCount(item.id)
                    is Chat -> item.new
                    else -> 0
                }
                (container as TextView).text = count.toString()
                container.visibility = if (count > 0) View.VISIBLE else View.GONE
            }

            override fun getOrder(): Int = 50
        })
    }
}
