/*
 * Shows one task, looked up by the "id_issue" argument, as a column of rows built at runtime, and
 * lets the user edit its done ratio and custom fields before saving them back through the
 * feature's manager. onCreateView binds this fragment to the main tasks presenter as its
 * ITaskEvents view. initUI then fills the layout and opens an action mode whose only action calls
 * saveChanges. Every rebuild goes through updateIssueFields, which clears the container and the
 * mFields map and refills both, and saveChanges later reads the widgets back from mFields by field
 * name; presenter callbacks rebuild the rows when this task changes and leave the screen when it
 * is removed.
 */
package com.norvivex.flex.features.emc.view.details_issue

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner

import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.main.view.BaseFragment
import com.norvivex.flex.features.ContextRunnable
import com.norvivex.flex.features.FeatureActionMode
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IActionSource
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.features.emc.EmcFeature
import com.norvivex.flex.features.emc.RedmineManagerAdapter
import com.norvivex.flex.features.emc.entities.ICustomField
import com.norvivex.flex.features.emc.entities.IOrder
import com.norvivex.flex.features.emc.presenter.ITaskEvents
import com.norvivex.flex.features.share_location.ShareLocationFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.feature.FeatureManager

import java.util.ArrayList

class EditDetailsFragment : BaseFragment(), ITaskEvents {
    private val mFeatureManager: FeatureManager? = ServiceManagers.get(FeatureManager::class.java)
    /**
     * The non-null assertion makes construction throw when no FeatureManager is registered.
     */
    private val mFeature = mFeatureManager!!.getFeature(EmcFeature::class.java)

    /**
     * Created in initActions only when the task was found, and released in both release and
     * onDestroyView.
     */
    private var mActionMode: FeatureActionMode? = null

    private var mInflater: LayoutInflater? = null
    private var mRoot: LinearLayout? = null

    private var mSelectedIssue: IOrder? = null

    /**
     * Maps each editable field's display name to its input widget, which is an EditText, CheckBox
     * or AppCompatSpinner. saveChanges matches task custom fields to widgets by this name, so when
     * two fields share a name only the widget added last is kept.
     */
    private var mFields: MutableMap<String, View?> = mutableMapOf()

    private val mShareLocationFeature = FeatureHelper(ShareLocationFeature::class.java)

    /**
     * Editor kind chosen for each custom field by getCustomFieldType; Invisible produces no row.
     */
    enum class TypeCustomField {
        Text,
        Boolean,
        DropList,
        Invisible
    }

    override fun release() {
        mActionMode?.release()
    }

    override fun onTaskListUpdated(tasks: List<IOrder>?) {
    }

    /**
     * Reacts only to the task being shown: the task is fetched again from the manager and all rows
     * are rebuilt, so widget values not yet saved are replaced by the stored ones.
     */
    override fun onTaskUpdated(task: IOrder?) {
        if (task != null && mSelectedIssue != null) {
            if (task.id == mSelectedIssue!!.id){
                mSelectedIssue = mFeature.getManager().getIssueById(task.id)
                if (mSelectedIssue != null) {
                    updateIssueFields(mSelectedIssue!!)
                }
            }
        }
    }

    /**
     * When the shown task is removed, the action mode's selection is cleared, the screen is left
     * with back navigation and a toast tells the user.
     */
    override fun onTaskRemoved(taskId: Int) {
        if (mSelectedIssue != null) {
            if (taskId == mSelectedIssue!!.id) {
                if (mActionMode != null) {
                    mActionMode?.clearSelection()
                }
                if (activity != null) {
                    activity?.onBackPressed()
                }
                Toast.makeText(context, getString(R.string.task_removed), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onSomeError(error: String) {
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }

    override fun onSomeError(error: Int) {
        Toast.makeText(context, getString(error), Toast.LENGTH_LONG).show()
    }

    /**
     * Binds the presenter before initUI so task events can reach this fragment; onDestroyView
     * unbinds it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mInflater = inflater
        val v = inflater.inflate(R.layout.fragment_edit_details_issue_taskmanager, container, false)
        if (mFeature != null){
            mFeature.mainTasksPresenter?.bindView(this)
        }
        initUI(v)
        return v
    }

    /**
     * Asks the feature to check itself before the base onResume runs.
     */
    override fun onResume() {
        if (mFeature != null) {
            mFeature.checkFeature()
        }
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (mFeature != null) {
            mFeature.mainTasksPresenter?.unbindView()
        }
        mActionMode?.release()
    }

    /**
     * Without the "id_issue" argument, or when no task has that id, the container stays empty and
     * no action mode is created, so there is no save action.
     */
    private fun initUI(view: View) {
        mRoot = view.findViewById(R.id.root)
        val bundle = arguments
        if (bundle != null && bundle.containsKey("id_issue")) {
            mSelectedIssue = mFeature.getManager()?.getIssueById(bundle.getInt("id_issue"))
            if (mSelectedIssue != null) {
                updateIssueFields(mSelectedIssue!!)
                initActions(mSelectedIssue!!)
            }
        }
    }

    private fun initActions(issue: IOrder) {
        // The close listener acts only while the fragment is resumed, hiding the keyboard and
        // going back; a close while paused does nothing.
        mActionMode = FeatureActionMode(
            (activity as AppCompatActivity?),
            activity as OnActionCallback?,
            object : FeatureActionMode.OnCloseListener {
                override fun onClose() {
                    if (isResumed) {
                        hideKeyboard()
                        activity?.onBackPressed()
                    }
                }
            })
        // The source returns a single action, save_issue, whose runnable calls saveChanges.
        mActionMode!!.addActionSource(object : IActionSource {
            override fun getActions(_null: Any?): ArrayList<IAction> {
                val result = ArrayList<IAction>()
                result.add(
                    FeatureUtils.newAction(
                        R.string.save_issue,
                        R.drawable.ic_task_save,
                        500,
                        true,
                        EmcFeature::class.java,
                        ContextRunnable { saveChanges() })
                )
                return result
            }
        })
        // Shows the action mode for this fragment, labelled with the task's subject.
        mActionMode?.selectItem(this, issue.subject)
    }

    /**
     * Clearing both the views and mFields first keeps widgets from an earlier build out of the
     * save. When the enhanced-floor setting is on, the read-only rows and the done-ratio dropdown
     * are skipped, so saveChanges then leaves doneRatio unchanged.
     */
    private fun updateIssueFields(issue: IOrder) {
        mRoot?.removeAllViews()
        mFields.clear()
        if (!Settings(context!!).isEmcEnhancedFloor) {
            inflateMainFields(issue)
        }
        if (mFeature != null) {
            if (mFeature.mainTasksPresenter != null) {
                val sortedCustomFields =
                    mFeature.mainTasksPresenter?.getSortedCustomFields(issue.customFields)
                if (sortedCustomFields != null) {
                    for (field in sortedCustomFields) {
                        // The check below uses contains, so a name with "grut_" anywhere, not only
                        // at the start, gets no editor. Such fields never enter mFields and keep
                        // their stored value on save.
                        if (field.name != null) {
                            // fields prefixed with "grut_" are not offered for editing
                            if (!field.name!!.contains("grut_")) {
                                val view: View? = inflateEditField(field)
                                if (view != null) {
                                    mRoot?.addView(view)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * statusId is treated as 1-based: statusId 3 reads element 2 of statusItems, which holds a
     * string resource id.
     */
    private fun getStatusName(order: IOrder): Int {
        return RedmineManagerAdapter.statusItems[order.statusId - 1]
    }

    /**
     * Read-only rows appear in a fixed order: parent subject, then subject, description, status,
     * priority and tracker. The parent row appears only when parentId is positive and the parent
     * is found, and empty text values are left out. The done-ratio dropdown is always added last.
     */
    private fun inflateMainFields(issue: IOrder) {
        if (issue.parentId > 0) {
            val parent = mFeature?.getManager()?.getIssueById(issue.parentId)
            if (parent != null) {
                addRowToDetails(getString(R.string.parent_task), parent.subject)
            }
        }
        if (!issue.subject.isNullOrEmpty()) {
            addRowToDetails(getString(R.string.subject), issue.subject)
        }
        if (!issue.description.isNullOrEmpty()) {
            addRowToDetails(getString(R.string.description), issue.description)
        }
        if (!getString(getStatusName(issue)).isNullOrEmpty()) {
            addRowToDetails(
                getString(R.string.status),
                getString(getStatusName(issue))
            )
        }
        if (!issue.priorityText.isNullOrEmpty()) {
            addRowToDetails(getString(R.string.priority), issue.priorityText)
        }
        if (!issue.tracker.isNullOrEmpty()) {
            addRowToDetails(getString(R.string.tracker), issue.tracker)
        }
        addEditableListField(getString(R.string.process_percent), issue.doneRatio)
    }

    /**
     * Offers done ratios from 0 to 100 in steps of ten and preselects defValue by its position, so
     * 30 selects index 3. The spinner is registered in mFields under name, the same string
     * saveChanges looks up, but only when an activity is attached; the row itself is added either
     * way.
     */
    private fun addEditableListField(name: String?, defValue: Int) {
        var view: View? = null
        if (mInflater != null) {
            view = mInflater!!.inflate(R.layout.edit_issue_details_dropdown_view, mRoot, false)
        }
        val items = arrayOf(0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100)
        var dropdown: AppCompatSpinner? = null
        if (name != null) {
            if (activity != null) {
                if (view != null) {
                    val title: TextView? = view.findViewById(R.id.title_list)
                    title?.text = name
                }
                dropdown = view?.findViewById(R.id.dropdown)
                val arrayAdapter: ArrayAdapter<Int> =
                    ArrayAdapter<Int>(activity!!, R.layout.emc_dropdown_holder, items)
                arrayAdapter.setDropDownViewResource(R.layout.emc_dropdown_holder)
                dropdown?.adapter = arrayAdapter
                dropdown?.setSelection(items.indexOf(defValue))
                mFields[name] = dropdown
            }
        }
        mRoot?.addView(view)
    }


    /**
     * Inflates one label/value row that is not registered in mFields, so it is never read back on
     * save.
     */
    private fun addRowToDetails(name: String?, value: String?) {
        var view: View? = null
        if (mInflater != null) {
            view = mInflater!!.inflate(R.layout.edit_issue_not_editable_fields, mRoot, false)
        }
        if (view != null) {
            val title: TextView? = view.findViewById(R.id.title)
            title?.text = name
        }
        if (view != null) {
            val title: TextView? = view.findViewById(R.id.value)
            title?.text = value
        }
        mRoot?.addView(view)
    }

    /**
     * The field is matched by id to the manager's enabled custom fields and tested in this order:
     * visibility string "false", then a non-empty list of possible values, then format "boolean".
     * So a boolean-format field that also has possible values becomes a DropList, and a field not
     * found among the enabled ones is plain Text.
     */
    private fun getCustomFieldType(field: ICustomField): TypeCustomField {
        val customField =
            mFeature.getManager().getEnabledCustomFields().find { x -> x._id == field.getId() }
        if (customField != null) {
            if (customField._visible == "false") {
                return TypeCustomField.Invisible
            }
            if (customField._possible_values != null) {
                if (customField._possible_values!!.isNotEmpty()) {
                    return TypeCustomField.DropList
                }
            }
            if (customField._field_format == "boolean") {
                return TypeCustomField.Boolean
            }
        }
        return TypeCustomField.Text
    }

    /**
     * The EditText is stored even when the field has no value, so saving writes back whatever was
     * typed, or an empty string.
     */
    private fun inflateSimpleTextField(field: ICustomField): View? {
        if (field.name != null) {
            var view: View? = null
            if (mInflater != null) {
                view = mInflater!!.inflate(R.layout.edit_issue_details_view, mRoot, false)
            }
            if (view != null) {
                val title: TextView? = view.findViewById(R.id.title_text)
                title?.text = field.name
            }
            var value: EditText? = null
            if (view != null) {
                value = view.findViewById(R.id.value_text)
            }
            if (field.value != null && value != null) {
                value.setText(field.value)
            }
            mFields[field.name!!] = value
            return view
        }
        return null
    }

    private fun inflateBooleanField(field: ICustomField): View? {
        if (field.name != null) {
            var view: View? = null
            if (mInflater != null) {
                view = mInflater!!.inflate(R.layout.edit_custom_filed_bool, mRoot, false)
            }
            if (view != null) {
                val title: TextView? = view.findViewById(R.id.title_bool)
                title?.text = field.name
            }
            var value: CheckBox? = null
            if (view != null) {
                value = view.findViewById(R.id.value_bool)
            }
            if (value != null) {
                val check = value
                // Tapping anywhere on the row container toggles the checkbox, not only the box
                // itself.
                view!!.findViewById<LinearLayout?>(R.id.root)?.setOnClickListener {
                    check.isChecked = !check.isChecked
                }
            }
            if (field.value != null && value != null) {
                // toBoolean yields true only for "true" in any letter case, so values such as "1"
                // or "yes" show unchecked.
                value.isChecked = field.value!!.toBoolean()
            }
            mFields[field.name!!] = value
            return view
        }
        return null
    }

    /**
     * Possible values come from the matching enabled custom field, or from an empty list when none
     * matches.
     */
    private fun inflateDropListField(field: ICustomField): View? {
        val customField =
            mFeature.getManager().getEnabledCustomFields().find { x -> x._id == field.getId() }
        val possibleValues = customField?._possible_values ?: mutableListOf()

        var view: View? = null
        if (mInflater != null) {
            view = mInflater!!.inflate(R.layout.edit_issue_details_dropdown_view, mRoot, false)
        }
        var dropdown: AppCompatSpinner? = null

        if (field.name != null) {
            if (activity != null) {
                if (view != null) {
                    val title: TextView? = view.findViewById(R.id.title_list)
                    title?.text = field.name
                }
                if (view != null) {
                    dropdown = view.findViewById(R.id.dropdown)
                }
                val arrayAdapter =
                    ArrayAdapter<String>(activity!!, R.layout.emc_dropdown_holder, possibleValues.toMutableList())
                arrayAdapter.setDropDownViewResource(R.layout.emc_dropdown_holder)
                dropdown?.adapter = arrayAdapter
                if (field.value != null && dropdown != null) {
                    // The stored value is located in the possible values by exact string equality
                    // to choose the selection.
                    dropdown?.setSelection(possibleValues.indexOf(field.value))
                }
                mFields[field?.name!!] = dropdown
            }
        }
        return view
    }

    /**
     * In old-EMC mode every field gets a text box, whatever its type.
     */
    private fun inflateEditField(field: ICustomField): View? {
        var view: View? = null
        if (!mFeature!!.isOldEmc) {
            when (getCustomFieldType(field)) {
                TypeCustomField.Text -> {
                    view = inflateSimpleTextField(field)
                }
                TypeCustomField.Boolean -> {
                    view = inflateBooleanField(field)
                }
                TypeCustomField.DropList -> {
                    view = inflateDropListField(field)
                }
                TypeCustomField.Invisible -> {
                    view = null
                }
            }
        } else {
            view = inflateSimpleTextField(field)
        }
        return view
    }

    /**
     * Maps the localized label selected in the "grut_adresstyp" spinner to its code "0", "1", "2"
     * or "9", and any other label to an empty string. The casts throw if that key is absent or
     * holds another kind of widget.
     */
    private fun getAddressTypeValue(): String {
        val customFieldDropDown = mFields["grut_adresstyp"] as AppCompatSpinner
        val value = customFieldDropDown.selectedItem as String
        return when (value) {
            getString(R.string.grut_adresstyp_0) -> "0"
            getString(R.string.grut_adresstyp_1) -> "1"
            getString(R.string.grut_adresstyp_2) -> "2"
            getString(R.string.grut_adresstyp_9) -> "9"
            else -> ""
        }
    }

    /**
     * Runs only when a manager exists and the network is enabled; without network the user sees an
     * error and nothing changes. The done ratio is written to mSelectedIssue and widget values go
     * into the custom fields of the task fetched again by id. The last known location is then
     * added and updateOrder is called.
     */
    internal fun saveChanges() {
        hideKeyboard()
        if (mFeature == null || mFeature.getManager() == null) {
            return
        }
        if (mFeature.getManager() != null) {
            if (mFeature.getManager()!!.isNetworkEnabled()) {
                mSelectedIssue?.let { selectedIssue ->
                    var customFieldDropDown =
                        mFields[getString(R.string.process_percent)] as AppCompatSpinner?
                    if (customFieldDropDown != null) {
                        // Spinner items are Ints, so the selected item casts directly; the tenth
                        // entry, for example, gives 90.
                        selectedIssue.doneRatio = customFieldDropDown.selectedItem as Int
                    }
                    val issue = mFeature.getManager()?.getIssueById(selectedIssue.id)
                    if (issue != null) {
                        if (issue.customFields != null) {
                            for (field in issue.customFields) {
                                // Widget values become strings: text as typed, a checkbox as
                                // "true" or "false", and a spinner as its selected item's text.
                                // Custom fields without a widget keep their value.
                                if (mFields.containsKey(field.name)) {
                                    if (mFields[field.name] is EditText) {
                                        field.value =
                                            (mFields[field.name] as EditText).text.toString()
                                    } else if (mFields[field.name] is CheckBox) {
                                        field.value =
                                            (mFields[field.name] as CheckBox).isChecked.toString()
                                    } else if (mFields[field.name] is AppCompatSpinner) {
                                        field.value =
                                            (mFields[field.name] as AppCompatSpinner).selectedItem.toString()
                                    }
                                }
                            }
                        }
                    }
                    // store the last known location as notes and in the "GPS" field
                    mShareLocationFeature.use {
                        val location = it.lastKnownLocation
                        if (location != null) {
                            val currentTask = mFeature.getManager()?.getIssueById(selectedIssue.id)
                            if (currentTask != null) {
                                // With a location, notes become "latitude,longitude", for example
                                // "52.52,13.405", and the same text is copied into the custom
                                // field named exactly "GPS" if there is one. Without a location
                                // neither is touched.
                                currentTask.notes =
                                    location.latitude.toString() + "," + location.longitude.toString();
                                if (currentTask.customFields != null) {
                                    val gpsCF = currentTask.customFields.firstOrNull { a -> a.name == "GPS" }
                                    gpsCF?.value = currentTask.notes
                                }
                            }
                        }
                    }

                    // updateOrder is given only the id; the edits above were made before this call
                    // on the objects returned by getIssueById.
                    mFeature.getManager()?.updateOrder(selectedIssue.id)
                }
            }
            else{
                context?.let { onSomeError(it.getString(R.string.network_not_connected)) }
            }
        }
    }

    /**
     * Uses the container's window token, so nothing is hidden when mRoot has not been set.
     */
    private fun hideKeyboard() {
        val imm: InputMethodManager =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mRoot?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    /**
     * ArrayAdapter whose closed view shows objects[position] in the text1 view of resource,
     * reusing convertView when one is given; the open list uses the base class's view.
     */
    inner class DropDownAdapter(
        context: Context,
        val resource: Int,
        val objects: MutableList<String>
    ) : ArrayAdapter<String>(context, resource, objects) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = LayoutInflater.from(parent.context)
                    .inflate(resource, parent, false)
            }
            val tvData: TextView = view!!.findViewById(R.id.text1)
            tvData.text = objects[position]
            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val dropDownView: View = super.getDropDownView(position, convertView, parent)
            return dropDownView
        }
    }
}
