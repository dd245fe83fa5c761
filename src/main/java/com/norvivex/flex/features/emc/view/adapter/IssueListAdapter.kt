/*
 * Shows issues (orders) in a RecyclerView. It keeps a full list and a status-filtered list, and
 * the filtered list's indexes are the adapter positions. Data arrives through updateItems and
 * insertOrUpdateItem, which return Singles the caller must subscribe to, and through
 * removeItemById, which subscribes itself; all three do their list work on the main thread and
 * then notify. A row click toggles one selected issue: that issue's details view, which bindData
 * moves into the row's container, expands, and any other expanded one collapses first. The
 * listener hears about clicks, a dropped selection and an emptied list.
 */
package com.norvivex.flex.features.emc.view.adapter

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norvivex.flex.R
import com.norvivex.flex.app.NorvivexTypeface
import com.norvivex.flex.features.emc.EmcFeature
import com.norvivex.flex.features.emc.RedmineManagerAdapter
import com.norvivex.flex.features.emc.entities.IOrder

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * onIssueClickListener receives clicks, dropped selections and empty-list events. mParentId
 * decides which inserted issues belong here, and mFeature supplies the manager used for the
 * foreign-task check in insertOrUpdateItem.
 */
class IssueListAdapter(private val onIssueClickListener: OnIssueClickListener, private var mParentId: Int, private var mFeature: EmcFeature?):  RecyclerView.Adapter<IssueListAdapter.IssueViewHolder>() {
    /**
     * Created from the first parent's context and reused for every later row.
     */
    private var mInflater: LayoutInflater? = null
    /**
     * insertOrUpdateItem, removeItemById and updateItems change both lists on the main thread,
     * where binding reads them, and notify in the same step.
     */
    private val mIssues: MutableList<Issue> = Collections.synchronizedList<Issue>(LinkedList<Issue>())
    /**
     * Holds zero-based status indexes: an issue passes when its statusId minus one is in the list,
     * so filter [0, 2] keeps statusId 1 and 3. An empty list means no filtering.
     */
    private val mStatusFilter = ArrayList<Int>()
    /**
     * Formats hours and minutes, then day, month and year; used by bindData and getlastUpdateDate.
     */
    val dateFormat: SimpleDateFormat = SimpleDateFormat("HH:mm - dd.MM.yyyy")
    /**
     * The issue whose details are expanded, or null. It is matched to rows by order id rather than
     * by reference, so a replaced Issue with the same id still draws as selected.
     */
    private var mSelectedItem: Issue? = null
    /**
     * The rows actually shown: the part of mIssues that passes mStatusFilter. Every position used
     * here, including getItemCount, indexes this list, not mIssues.
     */
    private val mFilteredIssues = Collections.synchronizedList<Issue>(LinkedList<Issue>())


    override fun onViewDetachedFromWindow(holder: IssueViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Hides the details view of the issue last bound to this holder, found by tag among shown
        // issues, so a row scrolled off does not keep an expanded view. bindData makes it visible
        // again only for the selected issue.
        getIssueById(holder.tag)?.detailsViewHolder?.view?.visibility = View.GONE
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): IssueViewHolder {
        if(mInflater == null)
            mInflater = LayoutInflater.from(viewGroup.context)
        val viewHolder = mInflater?.inflate(R.layout.order_view, viewGroup, false)
        return IssueViewHolder(viewHolder!!)
    }


    fun getIssueById(id: Int): Issue? {
        // Searches only shown issues, so an issue hidden by the filter gives null.
        return mFilteredIssues.firstOrNull { it.order?.id == id }
    }

    fun getIssuePosition(issue: Issue):Int{
        // If no shown issue has the same order id, firstOrNull yields null and indexOf of that
        // gives -1.
        return mFilteredIssues.firstOrNull { it.order?.id == issue.order?.id }.run { mFilteredIssues.indexOf(this) }
    }

    override fun getItemCount() = mFilteredIssues.size

    /**
     * Replaces the filter and rebuilds the shown list from mIssues in its order, then redraws
     * everything. The selection is kept even if the selected issue is now hidden.
     */
    fun setFilter(selectedStatuses: List<Int>) {
        mStatusFilter.clear()
        mStatusFilter.addAll(selectedStatuses)

        mFilteredIssues.clear()
        if(mStatusFilter.isEmpty())
            mFilteredIssues.addAll(mIssues)
        else
            for (i in mIssues)
                if(mStatusFilter.contains(i.order?.statusId?.minus(1)))
                    mFilteredIssues.add(i)
        notifyDataSetChanged()
    }

    /**
     * Expands the details of the issue at position and makes it the selection. If a different
     * issue is selected, still shown, and its details are not GONE, that one is collapsed first,
     * and the new one opens only in the collapse callback so the two do not animate at once. In
     * every branch the listener gets onIssueClick after notifyDataSetChanged.
     */
    private fun openDetailsInfo(position: Int){
        if (mSelectedItem != null) {
            if(mFilteredIssues[position].order?.id != mSelectedItem?.order?.id) {
                if(mSelectedItem?.detailsViewHolder?.view?.visibility != View.GONE && mFilteredIssues.any { it.order?.id == mSelectedItem?.order?.id }) {
                    val issue = mFilteredIssues.firstOrNull { it.order?.id == mSelectedItem!!.order?.id }
                    issue?.detailsViewHolder?.collapse(object : Runnable {
                        override fun run() {
                            mFilteredIssues[position].detailsViewHolder?.showDetails()
                            mSelectedItem = mFilteredIssues[position]
                            notifyDataSetChanged()
                            onIssueClickListener.onIssueClick(mFilteredIssues[position])
                        }

                    })
                }else {
                    mFilteredIssues[position].detailsViewHolder?.showDetails()
                    mSelectedItem = mFilteredIssues[position]
                    notifyDataSetChanged()
                    onIssueClickListener.onIssueClick(mFilteredIssues[position])
                }
            }else{
                mFilteredIssues[position].detailsViewHolder?.showDetails()
                mSelectedItem = mFilteredIssues[position]
                notifyDataSetChanged()
                onIssueClickListener.onIssueClick(mFilteredIssues[position])
            }
        }else {
            mFilteredIssues[position].detailsViewHolder?.showDetails()
            mSelectedItem = mFilteredIssues[position]
            notifyDataSetChanged()
            onIssueClickListener.onIssueClick(mFilteredIssues[position])
        }
    }

    private fun clickOnItem(position: Int){
        // Toggles: a click on the selected row whose details are showing drops the selection and
        // tells the listener; any other click opens that row.
        if (mSelectedItem != null && mFilteredIssues[position].order?.id == mSelectedItem?.order?.id && mSelectedItem?.detailsViewHolder?.view?.visibility != View.GONE) {
            onIssueClickListener.onDropSelected()
            dropSelect()
        } else
            openDetailsInfo(position)
    }

    override fun onBindViewHolder(viewHolder: IssueViewHolder, position: Int) {
        // A row draws as selected when its order id equals the selection's. The click handler
        // captures this bind position; each list change here is followed by notifyDataSetChanged,
        // which rebinds rows with fresh positions.
        viewHolder.bindData(mSelectedItem != null && mSelectedItem?.order?.id == mFilteredIssues[position].order?.id, mFilteredIssues[position],
                View.OnClickListener {
                    clickOnItem(position)
                })
    }

    /**
     * Collapses the selected row's details and, when the collapse finishes, rebinds that row.
     * mSelectedItem is cleared right away, so that later rebind draws the row unselected. If the
     * selected issue is filtered out, only the selection is cleared.
     */
    fun dropSelect(){
        if(mSelectedItem != null){
            val item = mFilteredIssues.firstOrNull { it.order?.id == mSelectedItem!!.order?.id }
            item?.let {
                it.detailsViewHolder?.collapse(object : Runnable {
                    override fun run() {
                        notifyItemChanged(mFilteredIssues.indexOf(item))
                    }
                })
            }
            mSelectedItem = null
        }
    }

    /**
     * Forgets the selection without collapsing any details view or redrawing; rows change on their
     * next bind.
     */
    fun clearSelectItem(){
        mSelectedItem = null

    }

    @SuppressLint("SimpleDateFormat")
    inner class IssueViewHolder internal constructor(itemView: View): RecyclerView.ViewHolder(itemView) {
        val dateFormatShort: SimpleDateFormat = SimpleDateFormat("dd.MM.yyyy")
        var llOrder: View? = null
        var firstLine: TextView? = null
        var secondLine: TextView? = null
        var tvStatus: TextView? = null
        var ivOrder: ImageView? = null
        var ivShow: ImageView? = null
        var expandContainer: FrameLayout? = null
        /**
         * Order id of the issue last bound here, 0 until the first bind; onViewDetachedFromWindow
         * uses it to find that issue.
         */
        var tag: Int = 0
        /**
         * Colours are read from resources once per holder, so bindData only applies stored values.
         */
        val textMain1: ColorStateList?
        val textMain2: ColorStateList?
        val textSub1: ColorStateList?
        val textSub2: ColorStateList?
        val selectedMainText: ColorStateList?
        val selectedTextSub: ColorStateList?
        val selectedBackground: Int
        val backgroundColor: Int
        val closedBackGround: Int
        /**
         * Filled with "#" plus the id and a formatted date, so id 42 gives "#42 - " followed by
         * the time stamp.
         */
        val secondLineTemplate = "%s - %s"

        init{
            this.textMain1 = itemView.context.resources.getColorStateList(R.color.text_1_main)
            this.textMain2 = itemView.context.resources.getColorStateList(R.color.text_2_main)
            this.textSub1 = itemView.context.resources.getColorStateList(R.color.text_1_sub)
            this.textSub2 = itemView.context.resources.getColorStateList(R.color.text_2_sub)
            this.selectedMainText = itemView.context.resources.getColorStateList(R.color.green_4)
            this.selectedTextSub = itemView.context.resources.getColorStateList(R.color.green_4)
            this.selectedBackground = itemView.context.resources.getColor(R.color.green_2)
            this.backgroundColor = itemView.context.resources.getColor(R.color.green_4)
            this.closedBackGround = itemView.context.resources.getColor(R.color.gray_3)

            llOrder = itemView.findViewById(R.id.llOrder)
            firstLine = itemView.findViewById<View>(R.id.firstLine) as TextView
            secondLine = itemView.findViewById<View>(R.id.secondLine) as TextView
            tvStatus = itemView.findViewById<View>(R.id.tvStatus) as TextView
            ivOrder = itemView.findViewById<View>(R.id.ivOrder) as ImageView
            ivShow = itemView.findViewById<View>(R.id.ivShow) as ImageView
            expandContainer = itemView.findViewById<View>(R.id.expand_container) as FrameLayout

            firstLine!!.setTypeface(NorvivexTypeface.BOLD)
            secondLine!!.setTypeface(NorvivexTypeface.REGULAR)
            tvStatus!!.setTypeface(NorvivexTypeface.LIGHT)
        }


        @SuppressLint("SetTextI18n")
        fun bindData(isSelected: Boolean, issue: Issue?, clickListener: View.OnClickListener) {
            // A row with no issue or no order keeps what it showed before.
            if(issue == null || issue.order == null) return
            var statusName: Int = R.string.redmine_status_new
            issue.order?.let{ statusName = getStatusName(it)}
            tag = issue.order?.id!!
            firstLine!!.setText(issue.order?.subject)
            tvStatus!!.setText(statusName)

            firstLine!!.setTextColor(textMain1)
            secondLine!!.setTextColor(textSub1)
            tvStatus!!.setTextColor(textSub1)
            llOrder?.setBackgroundColor(backgroundColor)

            // New issues show their creation time; all others show their last update time.
            if(issue.order?.statusName == R.string.redmine_status_new)
                secondLine!!.setText(String.format(secondLineTemplate, "#" + issue.order?.id, dateFormat.format(issue.order?.createdOn)))
            else
                secondLine!!.setText(String.format(secondLineTemplate, "#" + issue.order?.id, dateFormat.format(issue.order?.updatedOn)))

            if(issue.order?.statusName == R.string.redmine_status_closed){
                firstLine!!.setTextColor(textMain2)
                secondLine!!.setTextColor(textSub2)
                tvStatus!!.setTextColor(textSub2)
                llOrder?.setBackgroundColor(closedBackGround)
            }

            // Image levels: 0 plain, 1 with children, 2 selected, 3 selected with children. ivShow
            // uses 1 when selected, else 0.
            var orderImageLevel = 0
            var show_more = 0

            if (isSelected) {
                firstLine!!.setTextColor(selectedMainText)
                secondLine!!.setTextColor(selectedTextSub)
                tvStatus!!.setTextColor(selectedTextSub)
                llOrder?.setBackgroundColor(selectedBackground)
                orderImageLevel = 2
                show_more = 1
            }

            ivOrder!!.setImageLevel(if(issue.order?.childrenId != null && issue.order?.childrenId!!.isNotEmpty()) if(isSelected) 3 else 1 else orderImageLevel)
            ivShow!!.setImageLevel(show_more)
            // A view can have only one parent, so the details view is taken out of whatever
            // container held it before it is added here. removeAllViews also clears anything else
            // in that old container.
            issue.detailsViewHolder?.view?.run { if (this.parent != null) (this.parent as ViewGroup).removeAllViews() }
            expandContainer?.removeAllViews()
            expandContainer?.addView(issue.detailsViewHolder?.view)
            llOrder?.setOnClickListener(clickListener)

            // Only selection makes the details visible; hiding is left to collapse and to
            // onViewDetachedFromWindow.
            if(isSelected) issue.detailsViewHolder?.view?.visibility = View.VISIBLE
        }

    }

    fun getSelectedItem() = mSelectedItem

    /**
     * Selects the shown issue with this order id and redraws, so bindData shows its details.
     * Returns false and leaves the selection as it was when no shown issue matches.
     */
    fun setSelectedItem(itemId: Int): Boolean {
        val issue = mFilteredIssues.firstOrNull { it.order?.id == itemId }
        issue?.order?.run {
            mSelectedItem = issue
            notifyDataSetChanged()
        }
        return issue != null
    }

    /**
     * Switches to another parent and empties both lists and redraws; onEmptyIssueList is not
     * called here.
     */
    fun updateParentId(parentId: Int){
        mParentId = parentId
        mFilteredIssues.clear()
        mIssues.clear()
        notifyDataSetChanged()
    }

    @SuppressLint("CheckResult")
    fun insertOrUpdateItem(issue: Issue): Single<Boolean>{
        val needToUpdate = AtomicBoolean(false)
        val single = Single.fromCallable<Boolean>{
            var needToNotify = false
            var position = 0
            mFilteredIssues.firstOrNull { it.order!!.id == issue.order?.id }?.also {
                position = mFilteredIssues.indexOf(it)
                mFilteredIssues.remove(it)
                needToUpdate.set(true)
            }
            mIssues.firstOrNull { it.order!!.id == issue.order?.id }?.also { mIssues.remove(it) }
            // A new issue goes right after the last one with the same status
            if (!needToUpdate.get()){
                // With shown statuses [1, 1, 2, 3], a new issue with status 2 gets position 3.
                // With no shown issue of its status, position stays 0 and it goes first.
                mFilteredIssues.lastOrNull { it.order?.statusId == issue.order?.statusId }?.also { position = mFilteredIssues.indexOf(it) + 1 }
            }
            // Because && binds tighter than ||, a matching parentId is enough on its own, and the
            // foreign-task check counts only when mParentId is 0.
            mFeature?.let {
                it.manager?.let {manager->
                    if(issue.order?.parentId == mParentId || manager.checkOrderIsChildOfForeignTask(issue.order) && mParentId == 0){
                        mIssues.add(issue)
                        // A filtered-out issue still goes into mIssues, so a later setFilter can
                        // show it.
                        if(mStatusFilter.isNotEmpty()) {
                            if(mStatusFilter.contains(issue.order?.statusId?.minus(1))) {
                                mFilteredIssues.add(position, issue)
                                needToUpdate.set(true)
                                needToNotify = true
                            }
                        } else {
                            mFilteredIssues.add(position, issue)
                            needToUpdate.set(true)
                            needToNotify = true
                        }
                    }
                }
            }
            // This is called on the main thread, together with the notify below.
            if(mIssues.isEmpty()) onIssueClickListener.onEmptyIssueList()
            return@fromCallable needToNotify
        }.subscribeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    // needToUpdate is also set by the removal above, so an issue that left this
                    // parent or the filter still triggers a redraw.
                    if(needToUpdate.get())
                        notifyDataSetChanged()
                }
       return single
    }

    /**
     * Removes the issue with this order id from both lists, on the main thread, subscribing itself
     * so the caller need not. The redraw happens only when a shown row went away, but the
     * empty-list check runs either way.
     */
    fun removeItemById(id: Int){
        Single.fromCallable<Boolean> {
            var needToNotify = false
            mIssues.firstOrNull { it.order?.id == id }?.let{mIssues.remove(it)}
            mFilteredIssues.firstOrNull { it.order?.id == id }?.let{needToNotify = true; mFilteredIssues.remove(it)}
            return@fromCallable needToNotify
        }.subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(object : DisposableSingleObserver<Boolean>(){

                override fun onSuccess(needToNotify: Boolean) {
                    if(needToNotify)
                        notifyDataSetChanged()
                    if(mIssues.isEmpty())
                        onIssueClickListener.onEmptyIssueList()
                }

                override fun onError(e: Throwable) {}

            })
    }

    /**
     * Replaces all issues with this list and rebuilds the shown list with the same filter rule as
     * setFilter. Like insertOrUpdateItem, it does nothing until subscribed; once run it emits true
     * and redraws.
     */
    fun updateItems(issues: List<Issue>): Single<Boolean>{
        val single = Single.fromCallable<Boolean> {
            mIssues.clear()
            mIssues.addAll(issues)

            mFilteredIssues.clear()
            if(mStatusFilter.isEmpty())
                mFilteredIssues.addAll(mIssues)
            else
                for (i in mIssues)
                    if(mStatusFilter.contains(i.order?.statusId?.minus(1)))
                        mFilteredIssues.add(i)
            true
        }.subscribeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    notifyDataSetChanged()
                    if(mIssues.isEmpty()) onIssueClickListener.onEmptyIssueList()
                }
        return single
    }

    /**
     * Maps statusId to the string resource at index statusId minus one in
     * RedmineManagerAdapter.statusItems; an index past the end falls back to entry 1. With four
     * items, statusId 3 uses index 2 and statusId 9 uses index 1.
     */
    private fun getStatusName(order: IOrder): Int{
        return (if(order.statusId!! - 1 >= RedmineManagerAdapter.statusItems.size) RedmineManagerAdapter.statusItems[1] else RedmineManagerAdapter.statusItems[order.statusId!! - 1])
    }

    /**
     * Returns an empty string when there is no order or no update time.
     */
    private fun getlastUpdateDate(order: IOrder?):String{
        return if(order?.updatedOn == null) "" else dateFormat.format(order.updatedOn)
    }

}
