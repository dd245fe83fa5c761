/*
 * Holds the message-input part of the chat screen: it sends typed text or a chosen status message
 * to the current actor or channel, and starts the camera and file pickers from the options menu.
 * The message manager and the list presenter come from ChatFeature through the feature helper.
 * onCreate resolves a title from the fragment arguments, and onPrepareOptionsMenu passes that
 * title to the host through OnActionCallback and shows or hides the status item. Between onResume
 * and onStop the fragment is registered as a quote handler, so incoming quotes replace the input
 * text. The host must implement OnActionCallback, and the camera path also casts it to
 * MainDrawerActivity.
 */
package com.norvivex.flex.features.chat

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.norvivex.flex.R
import com.norvivex.flex.app.StaticNorvivexTitle
import com.norvivex.flex.app.NorvivexTypeface
import com.norvivex.flex.app.main.view.BaseFragment
import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.features.chat.message_list.MessageListFragment
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.StatusMessage

/**
 * Fragment which contains send message part of the chat screen. It should be
 * hosted by an activity which implements OnActionCallback interface since it
 * handles title change and it needs the interface to broadcast it.
 */
class SendMessageFragment : BaseFragment(), View.OnClickListener,
        DialogStatusMessages.OnStatusMessageSelectedListener,
        ChatFeature.QuoteHandler {

    /** Callback interface for the activity which is hosting the fragment. */
    private var mCallbacks: OnActionCallback? = null

    /**
     * Any code that needs the message manager or the presenter runs as a block passed to use,
     * which receives the ChatFeature instance.
     */
    private val chatFeatureHelper = FeatureHelper(ChatFeature::class.java)

    /**
     * Stays null when neither the actor id nor the channel id resolves, so the activity keeps its
     * own title.
     */
    private var mTitle: StaticNorvivexTitle? = null

    private var mMessage: EditText? = null
    /**
     * Set in onCreate and used both for sending and for reading the status message list.
     */
    private var mMessageManager: MessageManager? = null

    /**
     * Time of the last menu click that was accepted, used for the 300 ms debounce in
     * onOptionsItemSelected.
     */
    private var lastMenuClickTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails fast in onCreate, so later code can rely on the host being able to receive title
        // changes.
        mCallbacks = activity as? OnActionCallback
        if (mCallbacks == null) throw ClassCastException(
                "Activity must implement OnActionCallback.")

        setHasOptionsMenu(true)

        chatFeatureHelper.use { chatFeature ->
            mMessageManager = chatFeature.messageManager

            // Both missing arguments and a missing key fall back to DEFAULT_ID, which the send
            // paths treat as "no target".
            val actorId = arguments?.getInt("actorId", MessageListFragment.DEFAULT_ID) ?: MessageListFragment.DEFAULT_ID
            val channelId = arguments?.getInt("channelId", MessageListFragment.DEFAULT_ID) ?: MessageListFragment.DEFAULT_ID

            val user = ServiceManagers.get(UserManager::class.java)?.getUser(
                    actorId)
            val channel = ServiceManagers.get(ChannelManager::class.java)
                    ?.getChannel(channelId)

            // The user is checked first, so if both ids resolve, the user's name becomes the
            // title.
            when {
                user != null -> mTitle = StaticNorvivexTitle(user.name)
                channel != null -> mTitle = StaticNorvivexTitle(channel.name)
            }
            // Forces onPrepareOptionsMenu to run again, so the newly resolved title reaches the
            // host.
            activity?.invalidateOptionsMenu()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the host reference means menu preparation after detach sends no title change.
        mCallbacks = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.messages_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Adjust title and visibility of status items
        if (mTitle != null) { // Else activity will set title
            // The title is sent again on every menu preparation, so it is restored each time the
            // host rebuilds its menu.
            mCallbacks?.onTitleChange(mTitle)
        }
        mMessageManager?.let { messageManager ->
            val statusVisible = !messageManager.isStatusMessageListEmpty
            Log.d(TAG, "onPrepareOptionMenu statusVisible=$statusVisible")
            val item = menu.findItem(R.id.actionStatus)
            item?.isVisible = statusVisible
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_send_message,
                container, false)

        val btnSendMessage = view.findViewById<View>(R.id.btnSendMessage)
        btnSendMessage.setOnClickListener(this)

        // The field is cleared again in onDestroyView, so it is non-null only while the view
        // exists.
        mMessage = view.findViewById<View>(R.id.etMessage) as EditText
        mMessage?.typeface = NorvivexTypeface.LIGHT
        mMessage?.clearFocus()

        return view
    }

    override fun onResume() {
        super.onResume()
        activity?.invalidateOptionsMenu()
        // Registration lasts only from onResume to onStop, so quotes that arrive while the
        // fragment is stopped do not reach this input.
        chatFeatureHelper.use { it.addQuoteHandler(this) }
    }

    override fun onStop() {
        super.onStop()
        chatFeatureHelper.use { it.removeQuoteHandler(this) }
    }

    override fun onDestroyView() { // Close keyboard
        // Hides the keyboard for the input's window before the reference to the input is cleared
        // below.
        val inputManager = activity?.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(mMessage?.windowToken, 0)
        mMessage = null
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of requests started from this fragment, such as SELECT_FILE, are handed to the
        // presenter together with the current activity.
        chatFeatureHelper.use { chatFeature ->
            activity?.let {
                val presenter = chatFeature.messageListPresenter
                presenter.onActivityResult(it, requestCode, resultCode, data)
            }
        }
    }

    override fun onClick(view: View) {
        // The input field is looked up through the button's parent rather than through mMessage.
        val parentView = view.parent as View

        when (view.id) {
            R.id.btnSendMessage -> {
                chatFeatureHelper.use { chatFeature ->
                    val messagesPresenter = chatFeature.messageListPresenter

                    // Send message to the proper actor or channel
                    val message = parentView.findViewById<View>(
                            R.id.etMessage) as EditText

                    // The trimmed copy is used only for the "#" check; trimming removes every
                    // character up to and including the space, control characters among them.
                    val text = message.text.toString().trim { it <= ' ' }
                    // Replace "#<number>" with the status message of that number
                    if (text.startsWith("#")) {
                        val statuses = mMessageManager?.statuses
                        var index = -1
                        try {
                            // "#2" gives index 1, so the second status message is used; for "#abc"
                            // or "#0" the index stays out of range and the text is left as typed.
                            index = text.substring(1).toInt() - 1
                        } catch (e: Exception) {
                        }
                        if (statuses != null && (index >= 0
                                        ) && index < (statuses?.size ?: 0)) {
                            val statusMessageNumber: StatusMessage? = statuses[index]
                            val messageText = statusMessageNumber?.content
                            message.setText(messageText)
                        }
                    }

                    // Sends whatever the input now holds, which is the status content if it was
                    // substituted; if both an actor id and a channel id are set, the text goes to
                    // both.
                    if ("" != message.text.toString()) {
                        if (messagesPresenter.actorId != MessageListFragment.DEFAULT_ID) {
                            mMessageManager?.sendUserMessage(message.text.toString(),
                                    messagesPresenter.actorId)
                        }
                        if (messagesPresenter.channelId != MessageListFragment.DEFAULT_ID) {
                            mMessageManager?.sendChannelMessage(message.text.toString(),
                                    messagesPresenter.channelId)
                        }
                    }

                    // Clear message and temporary files
                    message.setText("")
                    // The presenter's temporary photo file, if one exists, is deleted after every
                    // press of the send button.
                    val photo = messagesPresenter.photo
                    if (photo != null && photo.exists()) {
                        photo.delete()
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Preventing from receiving multiple clicks
        val clickTime = System.currentTimeMillis()
        // With an accepted click at 1000 ms, a click at 1200 ms is rejected (200 < 300) and
        // lastMenuClickTime stays 1000, so the next accepted click must come at or after 1300 ms.
        if (clickTime - lastMenuClickTime < 300) {
            return false
        } else {
            lastMenuClickTime = clickTime
        }
        when (item.itemId) {
            R.id.actionCamera -> {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                try {
                    chatFeatureHelper.use { chatFeature ->
                        val messagesPresenter = chatFeature.messageListPresenter

                        // newPicture is called first so that tempPictureUri is ready before the
                        // intent extras read it.
                        messagesPresenter.newPicture(activity)

                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                messagesPresenter.tempPictureUri)
                        intent.putExtra("android.intent.extra.screenOrientation",
                                ActivityInfo.SCREEN_ORIENTATION_SENSOR)

                        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                messagesPresenter.tempPictureUri)
                        captureIntent.putExtra("android.intent.extra.screenOrientation",
                                ActivityInfo.SCREEN_ORIENTATION_SENSOR)

                        // Read and write access to the output URI is granted to each activity that
                        // can handle the capture intent, so the camera app can write the photo.
                        val resInfoList = activity?.packageManager?.
                                queryIntentActivities(captureIntent,
                                        PackageManager.MATCH_DEFAULT_ONLY)
                        resInfoList?.map {
                            it.activityInfo.packageName
                        }?.forEach { packageName ->
                            activity?.grantUriPermission(packageName,
                                    messagesPresenter.tempPictureUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        }

                        (activity as MainDrawerActivity).startActivityForResult(
                                captureIntent, PHOTO_FROM_CAMERA_REQUESTED, messagesPresenter)
                    }
                } catch (e: Exception) {
                    // Any exception in the camera block is only logged, and the item is still
                    // reported as handled.
                    Log.v(TAG, "Can't create file to take picture!")
                    Log.d(TAG, e.message)
                }

                return true
            }
            R.id.actionAttach -> {
                val intent = Intent()
                intent.type = "*/*"
                intent.action = Intent.ACTION_GET_CONTENT
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // Started from the fragment with SELECT_FILE, so the result comes back to this
                // fragment's onActivityResult.
                startActivityForResult(Intent.createChooser(intent,
                        getString(R.string.file_transfer_select)), SELECT_FILE)
                return true
            }
            R.id.actionStatus -> {
                // An empty list is turned into null, so no dialog is shown; this matches the
                // status item being hidden when the list is empty.
                val statuses = mMessageManager?.statuses?.takeUnless { it.isEmpty() }

                if (statuses != null) {
                    val statusDialog = DialogStatusMessages()
                    val args = Bundle()
                    // The dialog receives the statuses as a parcelable array under the "statuses"
                    // key.
                    args.putParcelableArray("statuses", statuses.toTypedArray())
                    statusDialog.arguments = args
                    statusDialog.setOnStatusMessageSelectedListener(this)
                    val fragmentManager = fragmentManager ?: throw NullPointerException()
                    statusDialog.show(fragmentManager, "StatusMessageDialog")
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /** Implementation of the [DialogStatusMessages.OnStatusMessageSelectedListener]. */
    override fun onStatusMessageSelected(sm: StatusMessage?) {
        chatFeatureHelper.use { chatFeature ->
            val messagesPresenter = chatFeature.messageListPresenter

            // The content of the chosen status is sent as-is, or null if no status was passed, to
            // each target whose id differs from DEFAULT_ID.
            if (messagesPresenter.actorId != MessageListFragment.DEFAULT_ID)
                mMessageManager?.sendUserMessage(sm?.content,
                        messagesPresenter.actorId)

            if (messagesPresenter.channelId != MessageListFragment.DEFAULT_ID)
                mMessageManager?.sendChannelMessage(sm?.content,
                        messagesPresenter.channelId)
        }
    }

    /**
     * Replaces any draft with the formatted quote and puts the cursor after its last character, so
     * the user can type a reply right after it.
     */
    override fun handleQuote(quote: Quote) {
        val text = quote.toString()
        mMessage?.setText(text)
        mMessage?.requestFocus()
        mMessage?.apply { setSelection(text.length) }
    }

    /**
     * The request codes tell the results of the file chooser and the camera apart.
     */
    companion object {
        /** Tag for log messages. */
        private val TAG = SendMessageFragment::class.java.simpleName

        /** Request code for handling selection of files for file transfer. */
        private const val SELECT_FILE = 1
        /** Request code for handling photos which are taken with a camera. */
        private const val PHOTO_FROM_CAMERA_REQUESTED = 20
    }
}
