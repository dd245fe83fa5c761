/*
 * Shows a chat message list whose behaviour is delegated to the ChatFeature's message list
 * presenter, reached through a FeatureHelper. Arguments carry a channel id or an actor id;
 * onCreate keeps them, or the saved state, in bundleArgs, which goes both to the child
 * SendMessageFragment and to the presenter's bindView. The presenter gets the RecyclerView in
 * onViewCreated and loses it in onDestroy, and it is bound in onResume and unbound in onPause.
 * Selecting a message drives a FeatureActionMode and refreshes the activity's options menu.
 */
package com.norvivex.flex.features.chat.message_list

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norvivex.flex.R
import com.norvivex.flex.app.main.IFragmentPopper
import com.norvivex.flex.app.main.view.BaseFragment
import com.norvivex.flex.features.FeatureActionMode
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.features.chat.ChatFeature
import com.norvivex.flex.features.chat.SendMessageFragment
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.model.TextAudioMessage

class MessageListFragment : BaseFragment(), MessageListView {
    companion object {
        private val TAG = MessageListFragment::class.java.simpleName

        /**
         * Written for any id missing from bundleArgs, so a saved state always holds both keys.
         */
        const val DEFAULT_ID = -1
        const val ACTOR_ID_KEY = "actorId"
        const val CHANNEL_ID_KEY = "channelId"

        /**
         * Only the channel key is set; on save the actor key is then written as DEFAULT_ID.
         */
        fun createChannelArguments(channelId: Int): Bundle {
            return Bundle().apply {
                putInt(CHANNEL_ID_KEY, channelId)
            }
        }

        fun createUserArguments(userId: Int): Bundle {
            return Bundle().apply {
                putInt(ACTOR_ID_KEY, userId)
            }
        }
    }

    private val chatFeature = FeatureHelper(ChatFeature::class.java)
    private var bundleArgs: Bundle? = null
    private var mSendMessageFragment: Fragment? = null

    /**
     * Created on first use, so it takes whatever activity is attached at that moment; closing the
     * mode clears the adapter's selection by selecting null.
     */
    private val mActionMode by lazy {
        FeatureActionMode(activity as AppCompatActivity?,
                activity as OnActionCallback?, object : FeatureActionMode.OnCloseListener {
            override fun onClose() {
                Log.d(TAG, "actionMode onCloseListener")
                chatFeature.use {
                    it.messageListPresenter.messageAdapter.select(null)
                }
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result reaches the presenter together with the host activity, and is dropped when
        // the fragment is detached.
        chatFeature.use { chFeature ->
            chFeature.messageListPresenter.apply {
                (activity)?.let { activity ->
                    onActivityResult(activity, requestCode, resultCode, data)
                }
            }
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)

        // For example, after createUserArguments(5) this saves actorId=5 and channelId=-1; with no
        // bundleArgs both are -1.
        savedInstanceState.putInt(ACTOR_ID_KEY, bundleArgs?.getInt(ACTOR_ID_KEY, DEFAULT_ID) ?: DEFAULT_ID)
        savedInstanceState.putInt(CHANNEL_ID_KEY, bundleArgs?.getInt(CHANNEL_ID_KEY, DEFAULT_ID) ?: DEFAULT_ID)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the arguments; it carries the same two keys because
        // onSaveInstanceState writes both.
        bundleArgs = savedInstanceState ?: arguments

        activity?.let {
            // A new child is built on every onCreate with the same bundle, but it is added only on
            // first creation; after recreation the child fragment manager restores the one added
            // before.
            mSendMessageFragment = fragmentManager?.fragmentFactory?.instantiate(it.classLoader,
                    SendMessageFragment::class.java.name)?.apply {
                arguments = bundleArgs
            }
        }

        if (savedInstanceState == null) mSendMessageFragment?.also {
            childFragmentManager.beginTransaction()
                    .add(R.id.frmSendMessage, it)
                    .addToBackStack(null)
                    .commit()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        Log.i(TAG, "onPrepareOptionsMenu")
        chatFeature.use {
            it.messageListPresenter.onPrepareOptionsMenu(menu, it)
            super.onPrepareOptionsMenu(menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.i(TAG, "onOptionsItemSelected")
        chatFeature.use {
            it.messageListPresenter.onOptionsItemSelected(item)
        }

        // Always false, so normal menu handling continues after the presenter has seen the item.
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.message_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Newest messages are shown at the bottom
        val manager = LinearLayoutManager(context)
        // Adapter position 0 is drawn at the bottom, so the adapter must list the newest message
        // first.
        manager.reverseLayout = true

        (requireView().findViewById(R.id.list) as RecyclerView).also {
            it.layoutManager = manager
        }

        chatFeature.use {
            it.messageListPresenter.setMessageListFragment(requireView().findViewById(R.id.list) as RecyclerView)
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume and replaced with a no-op in onPause.
        chatFeature.use { chFeature: ChatFeature ->
            chFeature.messageListPresenter.messageAdapter.onSelectedListener = { message ->
                Log.d(TAG, "onResume onSelectMessage id=${message?.msgId} text=${message?.text}")

                if (message != null) {
                    // The message is marked shown by its msgId before the action mode opens on it;
                    // a null selection closes it instead.
                    chFeature.messageManager.messageShown(message.msgId)
                    mActionMode.selectItem(message, "")
                } else {
                    mActionMode.clearSelection()
                }
                invalidateOptionsMenu()
            }
        }

        chatFeature.popOnDisable(activity as IFragmentPopper?)

        chatFeature.use {
            // Binding comes after the listener is in place and uses the same bundleArgs as the
            // send fragment.
            it.messageListPresenter.bindView(this, bundleArgs)
        }
    }

    override fun updateMessageActionMenuOnAttachmentDownloaded(message: TextAudioMessage) {
        Log.d(TAG, "updateMessageActionMenuOnAttachmentDownloaded")
        // Reselects the message so the action menu is rebuilt now that its attachment is
        // downloaded.
        mActionMode.selectItem(message, "", true)
    }

    override fun onPause() {
        super.onPause()
        chatFeature.use {
            it.messageListPresenter.unbindView(this)
            // Keeps selections made while paused from reaching the action mode or the menu.
            it.messageListPresenter.messageAdapter.onSelectedListener = {}
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        chatFeature.use {
            it.messageListPresenter.setMessageListFragment(null)
        }

        // Touching mActionMode here creates it if it was never used, before it is cleared and
        // released.
        mActionMode.clearSelection()
        mActionMode.release()

        // The safe call skips unlocking when no FeatureManager is registered.
        ServiceManagers.get(FeatureManager::class.java)?.unlockFeature(ChatFeature::class.java)
    }

    override fun invalidateOptionsMenu() {
        Log.d(TAG, "invalidateOptionsMenu")
        // Does nothing when the fragment has no activity.
        activity?.invalidateOptionsMenu()
    }
}
