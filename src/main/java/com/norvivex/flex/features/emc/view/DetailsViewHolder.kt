/*
 * Fills and animates an expandable details panel for one order. The constructor hides the panel,
 * looks up its views and string templates, then calls update, which builds attachment rows, a
 * summary text and a list of title/value rows from the order's fields and its visible custom
 * fields. collapse and showDetails scale the panel vertically from its top edge. collapse hides
 * the panel only after its animation ends, and showDetails cancels a running collapse. isCollapsed
 * records the outcome so that update can collapse the panel again after rebuilding it.
 */
package com.norvivex.flex.features.emc.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.norvivex.connectiongateway.retrofit.beans.CustomField
import com.norvivex.flex.R
import com.norvivex.flex.app.NorvivexTypeface
import com.norvivex.flex.features.emc.EmcFeature
import com.norvivex.flex.features.emc.EmcIssueUtils
import com.norvivex.flex.features.emc.entities.IOrder
import com.norvivex.flex.features.emc.presenter.MainTasksPresenter
import com.norvivex.flex.features.emc.view.adapter.IssueListAdapter
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The order may be null, in which case update returns at once and the rows and texts stay unset.
 */
class DetailsViewHolder(
    var activity: FragmentActivity
    , var view: View
    , var onCustomFieldClickListener: OnCustomFieldClickListener
    , o: IOrder?) {

    var clickListener: View.OnClickListener? = null
    var current: IssueListAdapter.IssueViewHolder? = null
    /**
     * Holds the running collapse animation so that showDetails can cancel it; both listener
     * callbacks clear it.
     */
    private var animator: ViewPropertyAnimator? = null
    /**
     * Set to true only by the posted work of a finished collapse and reset by showDetails; update
     * reads it to decide whether to collapse again.
     */
    var isCollapsed: Boolean = false
    var llAttachments: View
    var lvAttachments: LinearLayout
    var tvDetails: TextView
    var externalUri: Uri? = null

    private var mCurrentUser: User? = null
    var mCustomParamsLayout: LinearLayout
    var mLayoutInflater: LayoutInflater

    private val detailsTemplateStartDate: String
    private val detailsTemplateDueDate: String
    val detailsTemplate: String
    /**
     * Fixed English pattern: short day name, short month name, day, year, then 24-hour time after
     * a dash.
     */
    private val dateFormat: SimpleDateFormat
    private val mFeatureManager: FeatureManager?
    private val mFeature: EmcFeature?
    var handler: Handler

    init {
        // The !! on the next line throws, and construction fails, if no FeatureManager is
        // registered.
        mFeatureManager = ServiceManagers.get(FeatureManager::class.java)
        mFeature = mFeatureManager!!.getFeature(EmcFeature::class.java)

        //get current user from service manager
        val userManager = ServiceManagers.get(UserManager::class.java)
        mCurrentUser = userManager?.currentUser


        // The panel starts hidden and becomes visible only through showDetails or collapse.
        this.view.visibility = View.GONE
        llAttachments = view.findViewById(R.id.llAttachments)
        lvAttachments = view.findViewById(R.id.list)
        view.findViewById<TextView>(R.id.tvDetailsTittle).typeface = NorvivexTypeface.BOLD
        tvDetails = view.findViewById(R.id.tvDetails)
        tvDetails.typeface = NorvivexTypeface.REGULAR
        mCustomParamsLayout = view.findViewById(R.id.customParams)
        detailsTemplateStartDate = view.resources.getString(R.string.order_details_start_date)
        detailsTemplateDueDate = view.resources.getString(R.string.order_details_due_date)
        detailsTemplate = view.resources.getString(R.string.order_details_template)
        dateFormat = SimpleDateFormat("EEE MMM dd yyyy - HH:mm", Locale.ENGLISH)

        mLayoutInflater = LayoutInflater.from(this.view.context)
        // The Handler is bound to the looper of the constructing thread; collapse posts its
        // completion work to it.
        handler = Handler()
        update(o)
    }

    /**
     * Used when update collapses the panel again and has no follow-up work to run.
     */
    private object NoOpRunnable : Runnable {
        override fun run() = Unit
    }

    private fun update(o: IOrder?) {
        // A null order leaves every view as it was, including custom rows from an earlier call.
        o ?: return
        val attachments = o.attachments
        if (attachments != null && attachments.isNotEmpty()) {
            llAttachments.visibility = View.VISIBLE
            // Clears the old rows first so that repeated updates do not stack duplicates.
            lvAttachments.removeAllViews()
            val inflater = llAttachments.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            for (attachment in attachments) {
                val view = inflater.inflate(R.layout.order_attachment, lvAttachments, false)
                val tvName = view.findViewById<TextView>(R.id.tvName)
                val tvLink = view.findViewById<TextView>(R.id.tvLink)
                tvName.typeface = NorvivexTypeface.BOLD
                tvLink.typeface = NorvivexTypeface.REGULAR

                tvName.text = attachment.fileName
                tvLink.text = attachment.contentURL
                tvLink.text = tvLink.text.toString().replace("http:", "https:")

                // The tag carries the attachment so that one shared click listener can tell which
                // row was tapped.
                view.tag = attachment
                // The listener value is read when the row is built, so later changes to
                // clickListener do not reach rows that already exist.
                view.setOnClickListener(clickListener)
                lvAttachments.addView(view)
            }
        } else {
            llAttachments.visibility = View.GONE
        }

        // The template takes three arguments: the start-date piece, the due-date piece and the
        // description. A missing date fills its slot with an empty string.
        tvDetails.text = detailsTemplate.format(
                if (o?.startDate != null) detailsTemplateStartDate.format(dateFormat.format(o.startDate)) else "",
                if (o?.dueDate != null) detailsTemplateDueDate.format(dateFormat.format(o.dueDate)) else "",
                o?.description)
        generateCustomParamLayout(o)
        view.requestLayout()
        // If the panel was collapsed, it is made visible, shrunk again and then hidden, so a
        // rebuild does not leave it showing.
        if (isCollapsed) collapse(NoOpRunnable)
    }

    private fun generateMainFields(name: String, value: String) {
        val mainFieldView = mLayoutInflater.inflate(R.layout.tasklist_customfield_layout, mCustomParamsLayout, false)
        val titleView = mainFieldView.findViewById<TextView>(R.id.customFieldTitle)
        titleView.text = name
        val valueView = mainFieldView.findViewById<TextView>(R.id.customFieldValue)
        valueView.text = value
        mCustomParamsLayout.addView(mainFieldView)
    }

    /**
     * Clears the rows and then adds them in a fixed order: parent, subject, description, status,
     * priority, tracker, percent done, assignee, dates, Notes, and finally the custom fields.
     */
    private fun generateCustomParamLayout(o: IOrder?) {
        mCustomParamsLayout.removeAllViews()

        if (o != null) {

            // A parent row appears only when parentId is positive and the manager returns an issue
            // for it.
            if (o.parentId > 0) {
                val parentTaskObject = mFeature?.manager?.getIssueById(o.parentId)
                parentTaskObject?.let {
                    generateMainFields(activity.getString(R.string.parent_task), parentTaskObject.subject)
                }
            }

            if (!TextUtils.isEmpty(o.subject)) {
                generateMainFields(activity.getString(R.string.subject), o.subject)
            }

            if (!TextUtils.isEmpty(o.description)) {
                generateMainFields(activity.getString(R.string.description), o.description)
            }

            if (!TextUtils.isEmpty(activity.getString(EmcIssueUtils.getStatusName(o)))) {
                generateMainFields(activity.getString(R.string.status), activity.getString(EmcIssueUtils.getStatusName(o)))
            }

            if (!TextUtils.isEmpty(o.priorityText)) {
                generateMainFields(activity.getString(R.string.priority), o.priorityText)
            }

            if (!TextUtils.isEmpty(o.tracker)) {
                generateMainFields(activity.getString(R.string.tracker), o.tracker)
            }

            // Always added, even when the ratio is 0.
            generateMainFields(activity.getString(R.string.process_percent), o.doneRatio.toString())

            // The name falls back in steps. It takes the assignee's fullName first, then the
            // current user's name if the ids match, then the login if the order is group-assigned.
            // A row is added for any non-null assignee, even if the name stays empty.
            var fullName: String = ""
            o.assignee?.let {
                fullName = it.fullName
                if (TextUtils.isEmpty(fullName)) {
                    if (mCurrentUser?.id == it.id) {
                        mCurrentUser?.name?.let {
                            fullName = it
                        }
                    }
                }
                if (TextUtils.isEmpty(fullName) && o.isGroupAssigned) {
                    fullName = o.assignee!!.login
                }
                generateMainFields(activity.getString(R.string.assignee), fullName)
            }

            o.startDate?.let {
                generateMainFields(activity.getString(R.string.start_date), EmcIssueUtils.getFormattedDate(o.startDate))
            }

            o.dueDate?.let {
                generateMainFields(activity.getString(R.string.due_date), EmcIssueUtils.getFormattedDate(o.dueDate))
            }
            // Added for every non-null order, under a literal title.
            generateMainFields("Notes", EmcIssueUtils.getLastNotes(o))
        }

        //custom_fields
        val customFields = o?.customFields

        if (customFields != null) {
            val mainTasksPresenter: MainTasksPresenter? = mFeature?.mainTasksPresenter
            if(mainTasksPresenter!=null) {
                // The presenter decides the order of the custom fields; a null result adds no
                // custom rows.
                val sortedCustomFields = mainTasksPresenter.getSortedCustomFields(customFields)
                if (sortedCustomFields != null) {
                    for (field in sortedCustomFields) {
                        // A field is shown only if an enabled custom field has the same id and its
                        // _visible string equals "true". Fields with no match are skipped.
                        val csItem: CustomField? = mFeature!!.manager.enabledCustomFields.find { i -> i._id == field.id }
                        if (csItem?._visible == "true") {
                                val customFieldLayout = mLayoutInflater.inflate(R.layout.tasklist_customfield_layout, mCustomParamsLayout, false)
                                val titleView = customFieldLayout.findViewById<TextView>(R.id.customFieldTitle)
                                titleView.text = mFeature!!.mainTasksPresenter?.getGrutStringName(activity, field)

                                val valueView = customFieldLayout.findViewById<TextView>(R.id.customFieldValue)
                                valueView.text = mFeature!!.mainTasksPresenter?.getGrutStringValue(activity, field)

                                mCustomParamsLayout.addView(customFieldLayout)
                        }
                    }
                }
            }

        }
    }

    /**
     * The view is made visible so the shrink can be seen, and the pivot is placed at the top so
     * the panel folds upward.
     */
    fun collapse(r: Runnable) {
        view.visibility = View.VISIBLE
        view.pivotY = 0f
        animator = view.animate().scaleY(0f).setDuration(DETAILS_ANIMATION_LENGTH).setListener(
            object : AnimatorListenerAdapter() {
                // A cancelled collapse leaves the panel to whoever cancelled it. The work of a
                // finished one is posted so it runs after the animator callback returns.
                private var cancelled = false
                override fun onAnimationCancel(animation: Animator?) {
                    cancelled = true
                    animator = null
                }
                override fun onAnimationEnd(animation: Animator?) {
                    animator = null
                    // Android also calls onAnimationEnd after onAnimationCancel, so this flag
                    // keeps a cancelled collapse from hiding the panel.
                    if (cancelled) return
                    handler.post(object: Runnable {
                        override fun run() {
                            view.visibility = View.GONE
                            isCollapsed = true
                            r.run()
                        }
                    })
                }
            }
        )
    }

    /**
     * showDetails cancels any collapse and marks the panel expanded. A fully open panel is reset
     * to scale 0 so that it grows in visibly, while a partly shrunk one grows from its current
     * scale.
     */
    fun showDetails() {
        animator?.cancel()
        isCollapsed = false
        view.visibility = View.VISIBLE
        if (view.scaleY == 1f)  view.scaleY = 0f
        view.pivotY = 0f
        // Clearing the listener removes the collapse listener from the view's shared animator, so
        // its end callback cannot hide the panel again.
        view.animate().scaleY(1f).setDuration(DETAILS_ANIMATION_LENGTH).setListener(null)
    }

    companion object {
        /**
         * The duration in milliseconds used by both collapse and expand.
         */
        const val DETAILS_ANIMATION_LENGTH = 250L
    }
}
