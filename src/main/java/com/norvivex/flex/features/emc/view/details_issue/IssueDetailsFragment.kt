/*
 * Shows the details of one issue and the actions that can be run on it. The issue id comes from
 * the fragment arguments, and the issue itself is loaded from the feature manager.
 * updateIssueFields rebuilds the field rows, the visible custom fields, the attachments and the
 * journal history, and it runs on every resume and on every ITaskEvents update for the same issue.
 * A FeatureActionMode offers camera, status, edit, note and file actions. The file and camera
 * actions launch activities, and onActivityResult uploads what they return through the feature
 * manager. The camera flow keeps photoImage and externalUri between the launch and the result.
 */
package com.norvivex.flex.features.emc.view.details_issue

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.NorvivexTitle
import com.norvivex.flex.app.main.view.BaseFragment
import com.norvivex.flex.features.ContextRunnable
import com.norvivex.flex.features.FeatureActionMode
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IActionSource
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.features.OnBackClickListener
import com.norvivex.flex.features.chat.PhotoEditor
import com.norvivex.flex.features.emc.EmcFeature
import com.norvivex.flex.features.emc.EmcIssueUtils
import com.norvivex.flex.features.emc.entities.IAttachment
import com.norvivex.flex.features.emc.entities.ICustomField
import com.norvivex.flex.features.emc.entities.IJournal
import com.norvivex.flex.features.emc.entities.IJournalDetails
import com.norvivex.flex.features.emc.entities.IOrder
import com.norvivex.flex.features.emc.presenter.ITaskEvents
import com.norvivex.flex.features.emc.view.dialogs.AddNoteDialogFragment
import com.norvivex.flex.features.emc.view.dialogs.ChangeStatusDialogFragment
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.Locale

/**
 * Receives ITaskEvents from the presenter between bindView in onCreateView and unbindView in
 * onDestroyView.
 */
class IssueDetailsFragment : BaseFragment(), ITaskEvents {
    private var mRootLayout: View? = null
    private var mAttachments: LinearLayout? = null
    private var mTableData: LinearLayout? = null
    private var mJournalTitle: TextView? = null
    private var mJournalLayout: LinearLayout? = null
    private var mAttachmentsTitle: TextView? = null
    private var mInflater: LayoutInflater? = null

    private var mDetailsActionMode: FeatureActionMode? = null
    private var mCallbacks: OnActionCallback? = null

    private var mSelectedIssue: IOrder? = null
    private var photoImage: File? = null
    private var externalUri: Uri? = null

    /**
     * Both managers are looked up when the fragment is constructed. The !! on the next line makes
     * construction throw if no FeatureManager is registered.
     */
    private val mFeatureManager: FeatureManager? = ServiceManagers.get(FeatureManager::class.java)
    private val mFeature = mFeatureManager!!.getFeature(EmcFeature::class.java)
    /**
     * Captured once at construction and never refreshed. It is used only as the fallback assignee
     * name in updateIssueFields.
     */
    private var mCurrentUser: User? = ServiceManagers.get(UserManager::class.java)?.currentUser

    /**
     * Filled in onCreateView. getDetailString indexes these arrays for tracker_id and priority_id,
     * so journal rendering must happen after the view is created.
     */
    private lateinit var prioritiesStringArray: Array<String>
    private lateinit var trackersStringArray: Array<String>

    /**
     * Sorts newest first by comparing j2 to j1. If j1 was created at 100 and j2 at 200, the result
     * is positive, so j2 comes before j1.
     */
    private val mSortJournalComparator = object : Comparator<IJournal> {
        override fun compare(j1: IJournal, j2: IJournal): Int {
            return j2.createdOn.time.compareTo(j1.createdOn.time)
        }
    }

    /**
     * Frees the action mode created in initActions, if there is one.
     */
    override fun release() {
        mDetailsActionMode?.release()
    }

    /**
     * Ignores updates for any issue other than the one shown. For a match, it closes an open
     * status dialog, replaces the cached issue, redraws every row and rebuilds the actions from
     * the new state.
     */
    override fun onTaskUpdated(task: IOrder?) {
        if (task != null && mSelectedIssue != null && task.id == mSelectedIssue!!.id) {
            val changeStatusDialog = fragmentManager?.findFragmentByTag(ChangeStatusDialogFragment::class.java.name)
            if (changeStatusDialog != null) {
                (changeStatusDialog as ChangeStatusDialogFragment).dismiss()
            }

            mSelectedIssue = task

            mSelectedIssue?.let { updateIssueFields(it) }

            // Clearing before adding keeps the sources from piling up, since each call to
            // addActionsToActionMode registers a new source.
            mDetailsActionMode?.clearActionSource()

            addActionsToActionMode(task)
            mDetailsActionMode?.invalidate()
        }

    }

    /**
     * Only the selection and a toast react to removal. mSelectedIssue is kept, so a later onResume
     * still redraws the removed issue.
     */
    override fun onTaskRemoved(taskId: Int) {
        if (mSelectedIssue != null && taskId == mSelectedIssue!!.id) {
            val changeStatusDialog = fragmentManager?.findFragmentByTag(ChangeStatusDialogFragment::class.java.name)
            if (changeStatusDialog != null) {
                (changeStatusDialog as ChangeStatusDialogFragment).dismiss()
            }
            mDetailsActionMode?.clearSelection()
            Toast.makeText(context, getString(R.string.task_removed), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The list-level event is not used by this screen.
     */
    override fun onTaskListUpdated(tasks: List<IOrder>?) {

    }

    override fun onSomeError(error: String) {
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }

    override fun onSomeError(error: Int) {
        Toast.makeText(context, getString(error), Toast.LENGTH_LONG).show()
    }

    /**
     * The cast throws ClassCastException unless the host activity implements OnActionCallback.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mCallbacks = activity as OnActionCallback
    }

    /**
     * Does nothing when no issue was loaded. Otherwise it builds the action mode and forwards
     * title changes and selected actions to the activity. After each action it invalidates the
     * mode so the action list is recomputed.
     */
    private fun initActions() {
        mSelectedIssue?.let {
            mDetailsActionMode = FeatureActionMode(
                    activity as AppCompatActivity,
                    object : OnActionCallback {
                        override fun onTitleChange(title: NorvivexTitle?) {
                            (activity as OnActionCallback).onTitleChange(title)
                        }

                        override fun onActionSelected(ia: IAction?) {
                            (activity as OnActionCallback).onActionSelected(ia)
                            mDetailsActionMode?.invalidate()
                        }

                        override fun setOnBackClickListener(listener: OnBackClickListener?) {

                        }
                    },
                    FeatureActionMode.OnCloseListener {
                        if (isResumed) {
                            activity?.onBackPressed()
                        }
                    })

            // Posts the selection to the current thread's message loop with a 50 ms delay. By the
            // time it runs, addActionsToActionMode below has already registered the action source.
            Handler().postDelayed({
                mDetailsActionMode?.withFeaturesActions = false
                mDetailsActionMode?.selectItem(it, it.subject)
            }, 50)

            addActionsToActionMode(it)
        }
    }

    /**
     * getActions is evaluated by the action mode each time it asks, so the conditions below are
     * checked against the current settings and issue state.
     */
    private fun addActionsToActionMode(issue: IOrder) {
        mDetailsActionMode?.addActionSource(object : IActionSource {
            override fun getActions(o: Any?): ArrayList<IAction> {
                val result = ArrayList<IAction>()
                val actionAddAttachFromCamera = FeatureUtils.newAction(R.string.feature_emc_live_picture,
                        R.drawable.selector_action_camera, false, EmcFeature::class.java, object : ContextRunnable {
                    override fun run(context: Context) {
                        addAttachFromCamera()
                    }
                })
                // The camera action is offered only when the device reports at least one camera.
                if (Camera.getNumberOfCameras() > 0) result.add(actionAddAttachFromCamera)

                context?.let {
                    val settings = Settings(it)
                    // With the enhanced-floor setting off, status change is always offered. With
                    // it on, the issue needs no children and statusId equal to 1. For example, a
                    // childless issue with statusId 2 gets no status action.
                    if (!settings.isEmcEnhancedFloor
                        || (issue.childrenId.isEmpty() && issue.statusId == 1)) {
                        result.add(FeatureUtils.newAction(R.string.feature_emc_change_status,
                                R.drawable.ic_change_task_status, 500, false,
                                EmcFeature::class.java, object : ContextRunnable {
                            override fun run(context: Context) {
                                showChangeStatusDialog(issue)
                            }
                        }))
                    }
                }
                // This reads the custom fields of mSelectedIssue rather than those of the issue
                // parameter. The two are the same object after onTaskUpdated or initActions.
                mSelectedIssue?.customFields?.let { customFields ->
                    if (checkIsEnableToEdit(customFields)) result.add(getActionEdit(issue))
                }
                result.add(FeatureUtils.newAction(R.string.feature_emc_add_note,
                        R.drawable.selector_action_emc_add_note, 400,
                        false, EmcFeature::class.java, object : ContextRunnable {
                    override fun run(context: Context) {
                        val addNoteDialogFragment = AddNoteDialogFragment()
                        addNoteDialogFragment.setIdOrder(issue.id)
                        // fragmentManager!! throws if the fragment is detached when the action
                        // runs.
                        addNoteDialogFragment.show(fragmentManager!!,
                                AddNoteDialogFragment::class.java.name)
                    }
                }))
                result.add(FeatureUtils.newAction(R.string.attach_files_action, R.drawable.selector_action_attach_file,
                        false, EmcFeature::class.java, object : ContextRunnable {
                    override fun run(context: Context) {
                        val intent = Intent()
                        intent.type = "*/*"
                        intent.action = Intent.ACTION_GET_CONTENT
                        // Any MIME type may be picked. The result comes back under ADD_ATTACHMENT
                        // in onActivityResult.
                        startActivityForResult(Intent.createChooser(intent, "Select file to upload "), ADD_ATTACHMENT)
                    }
                }))
                return result
            }
        })
    }

    /**
     * The tag is the dialog's class name, which onTaskUpdated and onTaskRemoved use to find and
     * dismiss it.
     */
    internal fun showChangeStatusDialog(issue: IOrder) {

        val changeStatusDialogFragment = ChangeStatusDialogFragment()

        changeStatusDialogFragment.setIdOrder(issue.id)
        changeStatusDialogFragment.show(fragmentManager!!, ChangeStatusDialogFragment::class.java.name)
    }

    /**
     * Returns true at once when a context exists and the enhanced-floor setting is off. Otherwise
     * it returns true only if some field has a non-null name without "grut_" and an enabled entry
     * with the same id whose _visible is "true". A null or empty collection gives false. A visible
     * field named "grut_a" is skipped, while a visible field named "Area" returns true.
     */
    internal fun checkIsEnableToEdit(customFields: Collection<ICustomField>?): Boolean {
        val context = context
        context?.let {
            val settings = Settings(it)
            if (!settings.isEmcEnhancedFloor) {
                return true
            }
        }

        customFields?.let {
            if (customFields.isNotEmpty()) {
                customFields.forEach { field ->
                    val fieldIsVisible = mFeature.manager.enabledCustomFields.find {
                        it._id == field.id
                    }?.let { enabledCustomField ->
                        "true" == enabledCustomField._visible
                    }
                    field.name?.let {
                        if (!it.contains("grut_") && fieldIsVisible == true) {
                            return true
                        }
                    }
                }
            }

        }
        return false
    }

    /**
     * Opens EditDetailsFragment with a bundle built by the presenter from the order. The runnable
     * is empty, so the action works only through the fragment descriptor.
     */
    internal fun getActionEdit(order: IOrder): IAction {
        return FeatureUtils.newAction(R.string.edit_issue, R.drawable.ic_task_edit, 500, false,
                FeatureUtils
                        .newFragment(EditDetailsFragment::class.java.name,
                                mFeature?.mainTasksPresenter?.getEditDetailsIssueFragmentBundle(order),
                                true, false),
                null, EmcFeature::class.java, object : ContextRunnable {
            override fun run(context: Context) {

            }
        })
    }

    /**
     * Names the photo by the current time in the pattern yyyy-MM-dd_HH-mm-ss.png inside
     * LIVE_PICTURE_DIR. It exposes the file through FileProvider with the authority of package
     * name plus ".provider". The file and the URI are stored in fields so that onActivityResult
     * can find them after the camera returns.
     */
    internal fun addAttachFromCamera() {
        context?.let {
            val timeStamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
                    Locale.getDefault()).format(Date())
            val directory = File(LIVE_PICTURE_DIR)
            directory.mkdirs()
            photoImage = File(LIVE_PICTURE_DIR, "$timeStamp.png")
            val authority = it.applicationContext.packageName + ".provider"
            externalUri = FileProvider.getUriForFile(it, authority, photoImage!!)
            val photoIntent = Intent("android.media.action.IMAGE_CAPTURE")
            photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            photoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, externalUri)
            photoIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR)

            // Grants read and write access on the URI to each app that can handle the capture
            // intent, so whichever one the user picks can write the photo.
            val resInfoList = it.packageManager.queryIntentActivities(photoIntent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                it.grantUriPermission(packageName, externalUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            startActivityForResult(photoIntent, ATTACH_LIVE_PICTURE)
        }
    }

    /**
     * The string arrays are loaded before initUiValues, and the presenter is bound before any
     * issue events can reach this view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_issue_details, container, false)
        mFeature?.mainTasksPresenter?.bindView(this)
        prioritiesStringArray = resources.getStringArray(R.array.priorities)
        trackersStringArray = resources.getStringArray(R.array.trackers)
        initUiValues(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mFeature?.mainTasksPresenter?.unbindView()
    }

    /**
     * Redraws the cached issue on every resume, so changes made on other screens show up when the
     * user returns. With no issue loaded, the selection is cleared instead.
     */
    override fun onResume() {
        mFeature?.checkFeature()
        super.onResume()

        if (mSelectedIssue != null) {
            updateIssueFields(mSelectedIssue!!)
        } else {
            mDetailsActionMode?.clearSelection()
        }
    }

    private fun initUiValues(view: View) {
        mInflater = LayoutInflater.from(context)
        mRootLayout = view.findViewById(R.id.root)
        mJournalTitle = view.findViewById(R.id.journalTitle)
        mTableData = view.findViewById(R.id.tableData)
        mAttachments = view.findViewById(R.id.attachments)
        mJournalLayout = view.findViewById(R.id.journal)
        mAttachmentsTitle = view.findViewById(R.id.attachmentsTitle)

        // A missing id argument, or an id the manager does not know, leaves mSelectedIssue null.
        // initActions then does nothing and the table stays empty.
        if (arguments != null && arguments!!.containsKey(ID_ISSUE)) {
            mSelectedIssue = mFeature?.manager?.getIssueById(arguments!!.getInt(ID_ISSUE))
            initActions()
        }

    }

    /**
     * Inflates without attaching and then adds the view explicitly. A null value shows as an empty
     * text.
     */
    private fun addRowToDetails(name: String, value: String?) {
        val view = mInflater?.inflate(R.layout.custom_fields_issue_holder, mTableData, false)
        view?.findViewById<TextView>(R.id.title)?.text = name
        view?.findViewById<TextView>(R.id.value)?.text = value
        mTableData?.addView(view)
    }

    /**
     * Clears the table first so repeated calls do not duplicate rows. It then appends the parent,
     * subject, description, status, priority and tracker rows, each only when non-empty. The done
     * ratio row always appears, followed by the assignee, dates and notes, then the custom fields.
     * Attachments and the journal go into their own layouts.
     */
    private fun updateIssueFields(selectedIssueField: IOrder) {
        mTableData?.removeAllViews()
        // The parent row appears only for a positive parentId that the manager can resolve.
        if (selectedIssueField.parentId > 0) {
            val parentTask = mFeature?.manager?.getIssueById(selectedIssueField.parentId)
            if (parentTask != null) addRowToDetails(getString(R.string.parent_task), parentTask.subject)
        }
        if (!TextUtils.isEmpty(selectedIssueField.subject)) {
            addRowToDetails(getString(R.string.subject), selectedIssueField.subject)
        }
        if (!TextUtils.isEmpty(selectedIssueField.description)) {
            addRowToDetails(getString(R.string.description), selectedIssueField.description)
        }
        if (!TextUtils.isEmpty(getString(EmcIssueUtils.getStatusName(selectedIssueField)))) {
            addRowToDetails(getString(R.string.status),
                    getString(EmcIssueUtils.getStatusName(selectedIssueField)))
        }
        if (!TextUtils.isEmpty(selectedIssueField.priorityText)) {
            addRowToDetails(getString(R.string.priority), selectedIssueField.priorityText)
        }
        if (!TextUtils.isEmpty(selectedIssueField.tracker)) {
            addRowToDetails(getString(R.string.tracker), selectedIssueField.tracker)
        }

        addRowToDetails(getString(R.string.process_percent), selectedIssueField.doneRatio.toString())

        val assignedTo = selectedIssueField.assignee
        if (assignedTo != null) {
            var assignee = assignedTo.fullName
            // Elvis binds tighter than ==, so the fallback applies only when the assignee has an
            // empty full name and the current user's id equals the assignee's id. In that case the
            // current user's name is shown.
            if (TextUtils.isEmpty(assignee) && mCurrentUser?.id ?: null == assignedTo.id) {
                mCurrentUser?.name?.let { assignee = it }
            }
            addRowToDetails(getString(R.string.assignee), assignee)
        }

        if (selectedIssueField.startDate != null) {
            addRowToDetails(getString(R.string.start_date),
                    EmcIssueUtils.getFormattedDate(selectedIssueField.startDate))
        }
        if (selectedIssueField.dueDate != null) {
            addRowToDetails(getString(R.string.due_date),
                    EmcIssueUtils.getFormattedDate(selectedIssueField.dueDate))
        }
        addRowToDetails("Notes", EmcIssueUtils.getLastNotes(selectedIssueField))

        setCustomFieldsView(selectedIssueField)

        setAttachments(selectedIssueField)
        setJournal(selectedIssueField)
    }

    /**
     * ADD_ATTACHMENT uploads the picked content URI with the type "file". ATTACH_LIVE_PICTURE
     * stamps a label onto the saved photo and uploads it with the type "camera". Cancelled results
     * and missing data are ignored, and an exception in either branch becomes a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            ADD_ATTACHMENT -> if (mSelectedIssue != null && data != null && resultCode == Activity.RESULT_OK) {
                try {
                    // use closes the FeatureHelper after the upload call, even when that call
                    // throws.
                    FeatureHelper(EmcFeature::class.java).use { feature ->
                        feature.manager.addAttachmentToOder(mSelectedIssue!!.id,
                                data.data, "file", false, 0f, null, true)
                    }
                } catch (e: Exception) {
                    Toast.makeText(activity, R.string.t_file_not_valid, Toast.LENGTH_LONG).show()
                }
            }
            ATTACH_LIVE_PICTURE -> if (externalUri != null && resultCode == Activity.RESULT_OK) {
                try {
                    val userManager = ServiceManagers.get(UserManager::class.java)
                    val user = userManager?.currentUser
                    // Without a current user, neither the label nor the upload happens, but the
                    // URI is still cleared below.
                    if (null != user) {
                        val label = PhotoEditor.photoLabel(resources, user)
                        PhotoEditor.edit(photoImage, label)
                        if (mSelectedIssue != null) {
                            mFeature?.manager?.addAttachmentToOder(mSelectedIssue!!.id,
                                    externalUri, "camera", false, 0f, null, true)
                        }
                    }
                } catch (e: Exception) {
                    Toast.makeText(activity, "Picture not valid", Toast.LENGTH_LONG).show()
                } finally {
                    // Clearing in finally means a later result for this request code cannot upload
                    // the same photo again.
                    externalUri = null
                }
            }
        }
    }

    /**
     * Sorting is delegated to the presenter. A field is shown only when an enabled custom field
     * with the same id has _visible equal to "true", so fields with no enabled entry are hidden.
     * Rows are appended to the same table, after the fixed rows.
     */
    private fun setCustomFieldsView(selectedIssueField: IOrder) {
        val sortedCustomFields = mFeature?.mainTasksPresenter?.getSortedCustomFields(selectedIssueField.customFields)
        sortedCustomFields?.forEach { field ->
            val fieldIsVisible = mFeature.manager.enabledCustomFields.find {
                it._id == field.id
            }?.let { enabledCustomField ->
                "true" == enabledCustomField._visible
            }

            if (fieldIsVisible == true) {
                val customView: View? = mInflater?.inflate(R.layout.custom_fields_issue_holder, mTableData, false)
                if (customView != null) {
                    // The title and value are set only while an activity is attached. The row is
                    // added either way.
                    activity?.let {
                        customView.findViewById<TextView>(R.id.title)?.text =
                                mFeature.mainTasksPresenter.getGrutStringName(it, field)
                        customView.findViewById<TextView>(R.id.value)?.text =
                                mFeature.mainTasksPresenter.getGrutStringValue(it, field)
                    }

                    mTableData?.addView(customView)
                }
            }
        }
    }

    /**
     * Hides the section title when the issue has no attachments. Each attachment becomes a
     * clickable row showing its file name.
     */
    private fun setAttachments(selectedIssueField: IOrder) {
        mAttachments?.removeAllViews()
        if (selectedIssueField.attachments.isEmpty()) {
            mAttachmentsTitle?.visibility = View.GONE
        } else {
            mAttachmentsTitle?.visibility = View.VISIBLE
        }
        selectedIssueField.attachments.forEach { attachment: IAttachment ->
            val view = mInflater?.inflate(R.layout.issue_details_attachment, mAttachments, false)
            view?.findViewById<TextView>(R.id.title)?.text = attachment.fileName
            view?.setOnClickListener {
                val attachUrl = attachment.contentURLwithKey.replace("http:", "https:")
                mFeature.mainTasksPresenter.downloadAttachment(attachUrl)
            }
            mAttachments?.addView(view)
        }
    }

    /**
     * Sorts a copy so the issue's own journal list is not reordered. The newest record ends up
     * first.
     */
    private fun setJournal(selectedIssueField: IOrder) {
        val sortedJournal = selectedIssueField.journals.toMutableList()
        Collections.sort(sortedJournal, mSortJournalComparator)
        if (sortedJournal.isEmpty()) {
            mJournalTitle?.visibility = View.GONE
        } else {
            mJournalTitle?.visibility = View.VISIBLE
        }
        mJournalLayout?.removeAllViews()

        // Counts the kept records during filtering and then counts down while adding them, so the
        // newest record gets the highest number. With three kept records they show as #3, #2 and
        // #1 from top to bottom.
        var journalNumber = 0

        // Records whose only change is the project are skipped
        val notEmptyJournalRecords = sortedJournal.filter { journal ->
            val projectJournalRecord = journal.details.find { detail -> "project_id" == detail.name }
            // A record is kept when it has more than one detail or has no project_id detail, so a
            // record with no details at all is kept as well.
            if (journal.details.size > 1 || projectJournalRecord == null) {
                journalNumber++
                return@filter true
            }
            return@filter false
        }

        notEmptyJournalRecords.forEach { journal ->
            mJournalLayout?.addView(generateJournalRecord(journal, journalNumber))
            journalNumber--
        }

    }

    /**
     * Codes "1" through "6" map to localized status strings. Any other code, including null, is
     * returned as is.
     */
    private fun getStatusString(code: String?): String? {
        when (code) {
            "1" -> return getString(R.string.redmine_status_new)
            "2" -> return getString(R.string.redmine_status_in_progress)
            "3" -> return getString(R.string.redmine_status_resolved)
            "4" -> return getString(R.string.redmine_status_feedback)
            "5" -> return getString(R.string.redmine_status_closed)
            "6" -> return getString(R.string.redmine_status_rejected)
        }
        return code
    }

    /**
     * By default the text is "name: old -> new". Detail names that have special handling replace
     * the whole text with a localized label and converted values.
     */
    private fun getDetailString(details: IJournalDetails): String {

        var record: String? = details.name
        if (record != null) {
            record += ": "
        }
        record += "${details.oldValue} -> ${details.newValue}"
        if ("status_id" == details.name) {
            record = "${getString(R.string.redmine_status_has_changed)}: "
            record += "${getStatusString(details.oldValue)} -> "
            record += getStatusString(details.newValue)
        }
        if ("tracker_id" == details.name) {
            // Tracker and priority values are 1-based ids parsed as integers and looked up in the
            // arrays. For example, priority_id going from "2" to "3" shows
            // prioritiesStringArray[1] -> prioritiesStringArray[2], and a null side shows as
            // empty.
            val oldIndex = if (details.oldValue != null) details.oldValue!!.toInt() - 1 else null
            val old = if (oldIndex != null) trackersStringArray[oldIndex] else ""

            val newIndex = if (details.newValue != null) details.newValue!!.toInt() - 1 else null
            val new = if (newIndex != null) trackersStringArray[newIndex] else ""

            record = "${getString(R.string.tracker)}: $old -> $new"
        }
        if ("assigned_to_id" == details.name) {
            record = "${getString(R.string.assignee)}: "
            record += "${details.oldValue} -> "
            record += "${details.newValue}"
        }

        if ("priority_id" == details.name) {
            val oldIndex = if (details.oldValue != null) details.oldValue!!.toInt() - 1 else null
            val old = if (oldIndex != null) prioritiesStringArray[oldIndex] else ""
            val newIndex = if (details.newValue != null) details.newValue!!.toInt() - 1 else null
            val new = if (newIndex != null) prioritiesStringArray[newIndex] else ""
            record = "${getString(R.string.priority)}: $old -> $new"
        }
        if ("parent_issue_id" == details.name) {
            record = "${getString(R.string.parent_task)}: "
            record += "${details.oldValue} -> "
            record += "${details.newValue}"
        }
        return record ?: ""
    }

    /**
     * Builds one journal entry. Each detail except project_id and estimated_hours gets its own
     * line, and a non-empty note is added after them. The entry also shows a header with the
     * creation date and its number.
     */
    private fun generateJournalRecord(journal: IJournal, number: Int): View? {

        val view = mInflater?.inflate(R.layout.issue_details_journal_view, mJournalLayout, false)

        val date = EmcIssueUtils.getFormattedDate(journal.createdOn)
        val titleFormat = "Updated at $date"
        val title = String.format(titleFormat)
        val fields: LinearLayout? = view?.findViewById(R.id.changedFields)

        for (details in journal.details) {
            if ("project_id" != details.name && "estimated_hours" != details.name) {
                val details_info = mInflater?.inflate(R.layout.journal_detail_info, fields, false)
                details_info?.findViewById<TextView>(R.id.textInfo)?.text = getDetailString(details)
                fields?.addView(details_info)
            }
        }

        if (!TextUtils.isEmpty(journal.notes)) {
            val noteView: View? = mInflater?.inflate(R.layout.journal_detail_info, fields, false)
            noteView?.findViewById<TextView>(R.id.textInfo)?.text = "Notes: " + journal.notes
            fields?.addView(noteView)
        }
        view?.findViewById<TextView>(R.id.updatedEvent)?.text = title
        val detailNumber = String.format("#$number ")
        view?.findViewById<TextView>(R.id.details)?.text = detailNumber
        return view
    }

    companion object {

        const val ID_ISSUE = "id_issue"
        val LIVE_PICTURE_DIR = Environment.getExternalStorageDirectory().path + "/livePicture/"

        const val ADD_ATTACHMENT = 11
        const val ATTACH_LIVE_PICTURE = 13
    }

}
