/*
 * Shows a dialog where the user ticks entries from the EMC feature manager's filtersItems, which
 * are string resource ids, and reports the ticked row positions to a listener. setDefaultValues
 * and setOnStatusSelectedListener should be called before the view is created, because
 * onCreateView reads mIsRoot for the title and the adapter reads mSelectedFilters when it is
 * built. Checked state lives in the adapter's mConditions map, keyed by row position. OK collects
 * the true entries and passes them on, and the view's destruction then calls onClose.
 */
package com.norvivex.flex.features.emc.view.dialogs

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.norvivex.flex.R
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emc.EmcFeature

class StatusTaskFilterDialog : DialogFragment() {

    private val emcFeature = FeatureHelper(EmcFeature::class.java)
    /**
     * Row positions to preselect. An empty list means every row starts checked.
     */
    private val mSelectedFilters = ArrayList<Int>()

    private lateinit var mTitle: TextView
    private lateinit var mSaveIcon: ImageView
    private lateinit var mCancelBtn: Button
    private lateinit var mOkBtn: Button
    private lateinit var recyclerView: RecyclerView
    private var mAdapter: StatusesAdapter? = null
    interface OnStatusesSelected {
        fun onSelectedStatuses(statusesId: List<Int>)
        fun onClose()
    }
    private var callback: OnStatusesSelected? = null
    private var mIsRoot: Boolean = true


    fun setOnStatusSelectedListener(listener: OnStatusesSelected) {
        this.callback = listener
    }

    /**
     * addAll appends, so calling this twice merges both lists rather than replacing the first.
     */
    fun setDefaultValues(root: Boolean, selectedFilters: List<Int>) {
        this.mSelectedFilters.addAll(selectedFilters)
        this.mIsRoot = root
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_status_filter, container, false)


        // Clears the window background so only the inflated layout is drawn.
        this.dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        this.dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        mTitle = v.findViewById(R.id.titleDialog)
        mTitle.text = this.getString(if (mIsRoot) R.string.task_filter else R.string.subtask_filter)
        mSaveIcon = v.findViewById(R.id.save)
        // Any exception while loading the vector drawable is swallowed, leaving the icon without
        // that background.
        try {
            context?.let {
                mSaveIcon.background = VectorDrawableCompat.create(it.resources, R.drawable.ic_task_sort, null)
            }
        } catch (e : Exception) {

        }


        recyclerView = v.findViewById(R.id.statusesRecycler)
        mOkBtn = v.findViewById(R.id.btn_ok)
        mCancelBtn = v.findViewById(R.id.btn_cancel)
        mOkBtn.setOnClickListener {
            saveFilter()
        }
        mCancelBtn.setOnClickListener {
            dismiss()
        }
        // mAdapter is assigned only inside this block, and while it stays null saveFilter passes
        // an empty list.
        emcFeature.use {
            val mStatuses = it.manager.filtersItems
            mAdapter = StatusesAdapter(mStatuses)
            recyclerView.adapter = mAdapter
            recyclerView.layoutManager = LinearLayoutManager(context)
        }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This runs however the dialog closes, including after OK. In that case the listener gets
        // onSelectedStatuses first and onClose afterwards.
        callback?.onClose()
        callback = null
    }

    /**
     * Reports positions, not resource ids. For example, mConditions {0=true, 1=false, 2=true}
     * produces [0, 2].
     */
    private fun saveFilter() {
        val selectedItemsIds = arrayListOf<Int>()
        val list = mAdapter?.mConditions
        list?.let {
            it.filter { x -> x.value }.forEach { y ->
                selectedItemsIds.add(y.key)
            }
        }
        this.callback?.onSelectedStatuses(selectedItemsIds)
        dismiss()
    }

    /**
     * mStatuses holds string resource ids, which onBindViewHolder resolves with getString.
     */
    inner class StatusesAdapter(private val mStatuses: List<Int>) : RecyclerView.Adapter<StatusesAdapter.StatusViewHolder>() {

        // item position -> checked state
        @SuppressLint("UseSparseArrays")
        val mConditions = HashMap<Int, Boolean>()

        init {
            // For example, with three statuses and mSelectedFilters [1], the map becomes {0=false,
            // 1=true, 2=false}. If mSelectedFilters is empty, all three are true.
            mStatuses.indices.forEach { mConditions[it] = mSelectedFilters.isEmpty() || mSelectedFilters.contains(it) }
        }

        inner class StatusViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var titleStatus: TextView = itemView.findViewById(R.id.titleStatus)
            var checkStatus: RadioButton = itemView.findViewById(R.id.checkStatus)
            var root: FrameLayout = itemView.findViewById(R.id.root)

            /**
             * check only matters when pos has no entry. Since init fills every position, the
             * stored value normally wins.
             */
            fun bindStatusValue(value: String?, pos: Int, check : Boolean) {
                value?.let {
                    titleStatus.text = value
                }
                // Binding keeps the state already recorded for the row, so a toggle survives
                // rebinding.
                checkStatus.isChecked = mConditions.getOrPut(pos) { check }
                // The click listener is on the whole row. It flips the button and records the new
                // state so saveFilter sees it.
                root.setOnClickListener {
                    checkStatus.isChecked = !checkStatus.isChecked
                    mConditions[pos] = checkStatus.isChecked
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_status_filter_item, parent, false)
            return StatusViewHolder(view)
        }

        override fun getItemCount(): Int {
            return mStatuses.size
        }

        override fun onBindViewHolder(holder: StatusViewHolder, pos: Int) {
            // If context is null, the value is null and bindStatusValue leaves the title text as
            // it was.
            holder.bindStatusValue(context?.getString(mStatuses[pos]), pos, mSelectedFilters.isEmpty() || mSelectedFilters.contains(pos))
        }
    }
}
