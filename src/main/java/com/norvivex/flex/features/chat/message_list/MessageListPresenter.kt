/*
 * Keeps a chat screen's message list in step with the chat feature's message manager for either
 * one user (actorId) or one channel (channelId), builds the options menu from the actions every
 * registered feature offers for that chat, and uploads picked files or camera photos. bindView
 * reads the ids, registers MessagesObserver and refills the adapter, and unbindView removes the
 * observer again. onPrepareOptionsMenu rebuilds mActionMap, and onOptionsItemSelected looks items
 * up there to forward the chosen action to the activity. newPicture must run before the camera
 * result arrives so that photo and tempPictureUri are set.
 */
package com.norvivex.flex.features.chat.message_list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.norvivex.flex.R
import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.features.chat.Chat
import com.norvivex.flex.features.chat.ChatFeature
import com.norvivex.flex.features.chat.IMessagesObserver
import com.norvivex.flex.features.chat.MessageManager
import com.norvivex.flex.features.chat.PhotoEditor
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.TextAudioMessage
import com.norvivex.flex.service.model.TextAudioMessageUtils
import com.norvivex.flex.utils.Presenter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

class MessageListPresenter : Presenter(), MainDrawerActivity.ActivityResult {
    val messageAdapter = MessageListAdapter()
    private val mChatFeatureHelper = FeatureHelper(ChatFeature::class.java)
    private val mMessageObserver = MessagesObserver()
    var photo: File? = null
        private set
    var tempPictureUri: Uri? = null
        private set

    /**
     * DEFAULT_ID marks an unset id; the list, menu and uploads pick the chat by whichever id
     * differs from it.
     */
    var actorId = MessageListFragment.DEFAULT_ID
        private set
    var channelId = MessageListFragment.DEFAULT_ID
        private set

    private var mCallbacks: OnActionCallback? = null
    /**
     * Keys are action titles, which also serve as menu item ids; the map stays null until the
     * first menu preparation and is replaced on each one.
     */
    private var mActionMap: HashMap<Int?, IAction>? =
        null // does it have sense to use SparseArray?
    private var mView: MessageListView? = null
    private var mAttachedListView: RecyclerView? = null

    override fun stop() {
        mCallbacks = null
    }

    fun bindView(view: MessageListFragment, args: Bundle?) {
        Log.d(
            TAG,
            "bindView actorId=$actorId channelId=$channelId"
        )
        mView = view
        // Without args the ids keep their values from the previous bind, which is also what the
        // log above prints.
        if (args != null) {
            actorId = args.getInt("actorId", MessageListFragment.DEFAULT_ID)
            channelId = args.getInt("channelId", MessageListFragment.DEFAULT_ID)
        }
        try {
            // A null activity casts to null without throwing; an activity that does not implement
            // the callback is rethrown with a clearer message.
            mCallbacks = view.activity as OnActionCallback?
        } catch (e: ClassCastException) {
            throw ClassCastException("Activity must implement OnActionCalback.")
        }

        mChatFeatureHelper.use { f ->
            f.setMessageObserver(mMessageObserver, channelId, actorId)
        }

        // Runs after the observer is registered, so the list starts from the manager's current
        // state.
        refreshMessageList()
    }

    override fun unbindView(view: Any) {
        mView = null
        mCallbacks = null

        mChatFeatureHelper.use { f -> f.removeMessageObserver(mMessageObserver) }
    }

    fun refreshMessageList() {
        Log.d(
            TAG,
            "refreshMessageList actorId=$actorId channelId=$channelId"
        )
        mChatFeatureHelper.use { feature ->
            if (actorId != MessageListFragment.DEFAULT_ID) {
                refill(feature.messageManager.getUserMessageList(actorId))
            }
            // When both ids are set, the channel list wins because it refills second.
            if (channelId != MessageListFragment.DEFAULT_ID) {
                refill(feature.messageManager.getChannelMessageList(channelId))
            }
        }
    }

    private fun refill(messages: List<TextAudioMessage>) {
        messageAdapter.clear()
        for (message in messages) {
            messageAdapter.add(message)
            // Loading a list into view marks each of its messages SEEN.
            TextAudioMessageUtils.changeMessageState(message, TextAudioMessage.SEEN)
        }
        messageAdapter.notifyDataSetChanged()
    }

    fun setMessageListFragment(mListView: RecyclerView?) {
        // Detaches the adapter from a previously attached, different RecyclerView so that two
        // views never share it; passing null only detaches.
        if (mAttachedListView !== mListView) mAttachedListView?.adapter = null
        mListView?.adapter= messageAdapter
        mAttachedListView = mListView
    }

    inner class MessagesObserver : IMessagesObserver {
        override fun onMessageUpdate(m: TextAudioMessage) {
            messageAdapter.add(m)
            if(m.fileTransferState==TextAudioMessage.FileTransferState.Downloaded) {
                Log.v(TAG, "observer onMessageUpdate update MENU on file DOWNLOAD")
                mView?.updateMessageActionMenuOnAttachmentDownloaded(m)
            }
        }

        override fun onMessageAdd(m: TextAudioMessage) {
            messageAdapter.add(m)

            mView?.invalidateOptionsMenu()
        }

        override fun onMessageRemove(m: TextAudioMessage) {
            messageAdapter.remove(m)
        }

        /**
         * A whole-list change is handled by a full reload rather than per-message edits.
         */
        override fun onListChange() {
            refreshMessageList()

            mView?.invalidateOptionsMenu()
        }
    }

    fun onPrepareOptionsMenu(menu: Menu?, feature: ChatFeature) {
        Log.d(
            TAG,
            "onPrepareOptionsMenu"
        )

        mActionMap = HashMap<Int?, IAction>()

        menu?.removeGroup(R.id.menu_group_chat_action)

        val messagingManager = feature.messageManager

        var chat: Chat? = null
        // user chats have even ids, channel chats odd ones
        chat = if (channelId == MessageListFragment.DEFAULT_ID) {
            // For example actorId 5 gives chat key 10 and channelId 5 gives 11, so the two id
            // spaces never collide.
            messagingManager.getChat(actorId * 2)
        } else {
            messagingManager.getChat(channelId * 2 + 1)
        }
        val actionList: MutableList<IAction> = ArrayList(64)

        val fm =
            ServiceManagers.get(FeatureManager::class.java)

        // With no chat found, no actions are collected and the chat action group stays removed
        // from the menu.
        fm?.featureList?.takeIf { chat != null }?.forEach{ feature ->
            feature?.getActions(chat)?.let {
                actionList.addAll(it)
            }
        }

        Collections.sort(actionList, IAction.OrderComparator)

        Log.d(
            TAG,
            "onPrepareOptionsMenu actions size=" + actionList.size
        )

        for (action in actionList) {
            // Actions with the messages icon never get a menu item.
            if (action.icon == R.drawable.selector_action_messages) {
                continue
            }
            // The title resource is passed as both item id and title, which is how
            // onOptionsItemSelected finds the action again.
            val item = menu?.add(
                R.id.menu_group_chat_action,
                action.title, 0, action.title
            )

            if (action.drawableIcon==null)
                item?.setIcon(action.icon)
            else
                item?.setIcon(action.drawableIcon)


            item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            mActionMap?.put(action.title, action)
        }
    }

    fun onOptionsItemSelected(item: MenuItem?): Boolean {
        Log.d(
            TAG,
            "onOptionsItemSelected"
        )

        // Before the menu has been prepared, or after unbinding, no item is handled here.
        if (mActionMap != null && mCallbacks != null) {
            val action = item?.itemId
            if (mActionMap?.containsKey(action) == true) {
                mCallbacks?.onActionSelected(mActionMap?.get(action))
                return true
            }
        }

        return false
    }

    fun newPicture(context: Context?) {
        // Photos go to a fixed folder under the external storage root, created on demand.
        val photoPath = Environment.getExternalStorageDirectory().absolutePath + MAIN_FOLDER
        val dir = File(photoPath)
        if (!dir.exists()) dir.mkdir()

        // The name is fixed, so each new picture overwrites the previous one.
        photo = File(dir.absolutePath, "livephoto.jpg")
        tempPictureUri =
            context?.let {
                // The authority is the package name plus ".provider"; with a null context
                // tempPictureUri becomes null.
                FileProvider.getUriForFile(
                    it,
                    it.packageName + ".provider",
                    photo!!
                )
            }
    }

    override fun onActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            mChatFeatureHelper.use { chatFeature ->
                val protocolHandler = chatFeature.protocolHandler as MessageManager?
                if (requestCode == SELECT_FILE || requestCode == PHOTO_FROM_CAMERA_REQUESTED) {
                    // Reads photo and ids from the presenter held by the feature, not from this
                    // instance.
                    val presenter =  chatFeature.messageListPresenter
                    var uri = presenter.tempPictureUri
                    var fileName = arrayOf<String>()

                    if (requestCode == SELECT_FILE) {
                        if (data != null && data.data != null) {
                            // Without returned data the upload falls back to tempPictureUri.
                            uri = data.data
                        }
                    }
                    if (requestCode == PHOTO_FROM_CAMERA_REQUESTED) {
                        // A photo result with no prepared file is ignored.
                        if (photo == null) return@use

                        val userManager = ServiceManagers.get(
                            UserManager::class.java
                        )
                        val user = userManager?.currentUser

                        val sdf = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH)
                        // The name is the current user's name, an underscore and a timestamp; with
                        // no current user the prefix is the text "null".
                        val fname = user?.name + "_" + sdf.format(Date()) + ".jpg"
                        fileName = arrayOf(fname)
                        val presenterPhoto = presenter.photo
                        // The upload uses a file URI of the photo, not the content URI given to
                        // the camera.
                        uri = Uri.fromFile(presenterPhoto)
                        // Stamps the photo before it is uploaded.
                        addDescription(context, presenterPhoto)
                    }

                    // The fileName array is empty for picked files, so the spread passes no name;
                    // if both ids are set the file goes to both the user and the channel.
                    if (presenter.actorId != MessageListFragment.DEFAULT_ID && protocolHandler!=null) {
                        protocolHandler.uploadFileToUser(uri, presenter.actorId, *fileName)
                    }
                    if (presenter.channelId != MessageListFragment.DEFAULT_ID && protocolHandler!=null) {
                        protocolHandler.uploadFileToChannel(uri, presenter.channelId, *fileName)
                    }
                }
            }
        }
    }

    fun invalidateOptionMenu() {
        mView?.invalidateOptionsMenu()
    }

    private fun addDescription(context: Context?, photo: File?) {
        if (photo == null || context == null) return

        val userManager = ServiceManagers.get(
            UserManager::class.java
        )
        val user = userManager?.currentUser

        val config = user?.getConfig(MessageListPresenter.ADD_PHOTO_STATUS_CONFIG)
        // Only an exact "1" enables the label; a missing user or config skips it.
        if (!TextUtils.equals(config, "1")) return

        val status = PhotoEditor.photoLabel(context.resources, user)

        try {
            PhotoEditor.edit(photo, status)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        const val VERBOSE_LOG = false
        @JvmField
        val TAG: String = MessageListPresenter::class.java.simpleName
        const val SELECT_FILE: Int = 1
        /**
         * Request codes passed to onActivityResult to tell a picked file from a camera photo.
         */
        const val PHOTO_FROM_CAMERA_REQUESTED = 20 //Request code
        const val ADD_PHOTO_STATUS_CONFIG = "photo_status"
        /**
         * Leading and trailing slashes let it be appended straight to the storage path.
         */
        const val MAIN_FOLDER = "/com.norvivex.flex/"
    }
}
