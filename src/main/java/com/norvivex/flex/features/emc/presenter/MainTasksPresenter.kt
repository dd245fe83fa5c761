/*
 * Keeps per-parent caches of order lists and pushes them to one bound ITaskEvents view. Once init
 * registers it with the feature, order updates and removals are merged into the cached buckets,
 * and an order is moved to the bucket of its parent, which may be reset to the root. getTaskList
 * serves the current root's bucket from the cache or fetches it through the feature's manager. A
 * fetch fills the cache on the main thread before it notifies the view. A view must be bound for
 * callbacks to reach it, and stop unregisters the presenter and releases the view. Smaller helpers
 * build fragment bundles, sort and localize custom fields, hold per-parent filters and start
 * attachment downloads.
 */
package com.norvivex.flex.features.emc.presenter

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.norvivex.flex.R
import com.norvivex.flex.features.emc.EmcFeature
import com.norvivex.flex.features.emc.IOfsObserver
import com.norvivex.flex.features.emc.entities.ICustomField
import com.norvivex.flex.features.emc.entities.IOrder
import com.norvivex.flex.features.emc.view.details_issue.EditDetailsFragment
import com.norvivex.flex.features.emc.view.details_issue.IssueDetailsFragment
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.transfer.TransferManager
import com.norvivex.flex.utils.Presenter
import com.norvivex.flex.utils.runOnMainThread

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

@SuppressLint("UseSparseArrays")
class MainTasksPresenter(protected var mFeature: EmcFeature) : Presenter(), IOfsObserver
{
    // The only view that receives callbacks; while it is null, every notification is dropped.
    private var mBoundedView: ITaskEvents? = null
    // The order whose children are shown; null means the root level, which getTaskList maps to id
    // 0.
    private var mCurrentRootItem  = null as IOrder?

    protected var mSelectedItemId : Int = -1
        set(value) {field = value}

    // Cached child lists keyed by parent id, with 0 for the root level; only a successful fetch in
    // getTaskList creates a bucket, and orderUpdated and onOrderRemoved then edit it in place.
    protected var mTaskListCache : HashMap<Int, ArrayList<IOrder>> = HashMap()
    // A cold stream that emits every 30 seconds, and only after something subscribes.
    val mUpdateByTimeSubject : Observable<Long> = Observable.interval(30, TimeUnit.SECONDS)
    // Selected filter ids per parent id, read and replaced through getCurrentFilter and
    // updateCurrentFilter.
    protected val mSelectedFilters : HashMap<Int, List<Int>> = HashMap()
    // Resolved on the first downloadAttachment call rather than at construction.
    private val mTransferManager by lazy {
        ServiceManagers.get(TransferManager::class.java)
    }

    companion object {
        /**
         * Custom field name whose numeric codes getGrutStringValue maps to localized text.
         */
        const val GRUT_ADRESSTYP = "grut_adresstyp"

        @JvmField
        val TAG = MainTasksPresenter::class.java.simpleName

        /**
         * Orders custom fields by ascending id, e.g. ids 3 and 7 give -4, so 3 sorts first.
         */
        @JvmField
        val CUSTOM_FIELDS_COMPARATOR : (field1: ICustomField, field2: ICustomField) -> Int = { field1, field2
            -> field1.id - field2.id
        }
    }

    override fun init()
    {
        super.init()
        // Registers this presenter so the feature can deliver its IOfsObserver callbacks.
        mFeature.registerObserver(this)
    }

    override fun stop()
    {
        super.stop()
        mFeature.unregiserObserver(this)
        // The view is released here but stays bound until unbindView is called.
        mBoundedView?.release()
    }

    override fun onSomeError(s: String?)
    {
        // Null messages are dropped rather than forwarded.
        s?.let { error -> mBoundedView?.onSomeError(error) }
    }

    override fun onOrderRemoved(o: IOrder?)
    {
        if (o != null) mBoundedView?.onTaskRemoved(o.id)
        // Scans every bucket because the same id may sit under any parent; a null order matches
        // nothing.
        for (bucket in mTaskListCache)
        {
            val order : IOrder? = bucket.value.find { it -> o != null && it.id == o.id }
            if (order != null) bucket.value.remove(order)
        }
        // Clears the selection when the selected order disappears, with -1 meaning none.
        if (o != null && mSelectedItemId == o.id) mSelectedItemId = -1
    }

    override fun orderUpdated(o: IOrder?)
    {
        if (o == null) return
        // the OFS back end reports removed orders here too
        if (o.isRemoved) return onOrderRemoved(o)
        if (o.id == mSelectedItemId) mSelectedItemId = o.id
        mBoundedView?.onTaskUpdated(o)

        // Target bucket: the order's own parent, or 0 (root) when the manager reports it as a
        // child of a foreign task.
        var newParentId : Int = o.parentId

        // children of a foreign task are kept in the root list
        mFeature.manager?.let { manager ->
            if (manager.checkOrderIsChildOfForeignTask(o)) newParentId = 0
        }
        // drop cached copies whose parent no longer matches
        mTaskListCache.iterator().forEach { bucket ->
            val order : IOrder? = bucket.value.find { o.id == it.id }
            // Example: for order 5 moving from parent 2 to parent 3, its copy is removed from
            // bucket 2 here, while the copy in bucket 3 is kept to be replaced below.
            if (order != null && bucket.key != newParentId) bucket.value.remove(order)
        }

        // Only a bucket that was already fetched gets the order, so an unfetched parent is left
        // for getTaskList to load; the old copy is replaced by the new object, which is appended
        // at the end rather than kept at its old position.
        if (mTaskListCache.containsKey(newParentId))
        {
            mTaskListCache[newParentId]?.find { o.id == it.id }?.let { order ->
                mTaskListCache[newParentId]?.remove(order)
            }
            mTaskListCache[newParentId]?.add(o)
        }
    }

    // Whole-list changes are ignored here; the view refreshes only through getTaskList.
    override fun listUpdated() {}

    var selectedItemId : Int
        get() = mSelectedItemId
        set(id) {mSelectedItemId = id}
    val currentRoot get() = mCurrentRootItem

    fun setCurrentRoot(id : Int)
    {
        // getTaskList then uses this order's id as the cache key.
        mCurrentRootItem = mFeature.manager.getIssueById(id)
    }

    fun getDetailsIssueFragmentBundle(order: IOrder) : Bundle
    {
        val bundle = Bundle()
        bundle.putInt("id_issue", order.id)
        // The tag combines the fragment class name and the order id, e.g. order 12 ends in _id_12,
        // so each order gets a distinct fragment tag.
        val tag = IssueDetailsFragment::class.java.name + "_id_" + order.id.toString()
        bundle.putString("tag", tag)
        return bundle
    }

    fun getEditDetailsIssueFragmentBundle(order: IOrder) : Bundle
    {
        val bundle = Bundle()
        bundle.putInt("id_issue", order.id)
        // Same layout as the details bundle, but the EditDetailsFragment class name keeps the edit
        // and details tags of one order apart.
        val tag = EditDetailsFragment::class.java.name + "_id_" + order.id.toString()
        bundle.putString("tag", tag)
        return bundle
    }

    fun bindView(view: ITaskEvents)
    {
        // Replaces any earlier view, so only one view is notified at a time.
        mBoundedView = view
    }

    fun unbindView()
    {
        mBoundedView = null
    }

    fun getTaskList(forceRefresh : Boolean)
    {
        val currentRootId = mCurrentRootItem?.id ?: 0
        // Without forceRefresh, a cached bucket is delivered synchronously even if it is empty;
        // forceRefresh or a missing bucket triggers a fetch.
        if (!forceRefresh && mTaskListCache.containsKey(currentRootId)) mBoundedView?.onTaskListUpdated(mTaskListCache[currentRootId])
        else
        {
            // With no manager nothing happens; with the network disabled, the view gets
            // network_not_connected.
            mFeature.manager?.let { manager -> if (manager.isNetworkEnabled)
            {
                // The fetch starts only when a view is bound, and its results go to the view
                // captured here even if that view is later unbound.
                mBoundedView?.let { view ->
                    manager.getTaskList(currentRootId)
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribe(
                                    { list ->
                                        if (!mTaskListCache.containsKey(currentRootId)) mTaskListCache[currentRootId] = ArrayList()
                                        // The bucket is refilled in place instead of replaced, so
                                        // later updates edit the same list object.
                                        mTaskListCache[currentRootId]?.clear()
                                        mTaskListCache[currentRootId]?.addAll(list)
                                        view.onTaskListUpdated(list)
                                    },
                                    { t -> t.printStackTrace()
                                        // Only a NullPointerException reaches the view, as
                                        // error_download_project; other failures are only printed.
                                        when(t)
                                        {
                                            is NullPointerException -> view.onSomeError(R.string.error_download_project)
                                        }
                                    })
                }
            } else mBoundedView?.onSomeError(R.string.network_not_connected)}
        }
    }

    fun getSortedCustomFields(customFields : Collection<ICustomField>) : List<ICustomField>
    {
        // Sorts a copy and leaves the caller's collection untouched.
        val out = ArrayList(customFields)
        out.sortWith(Comparator{field1, field2 -> CUSTOM_FIELDS_COMPARATOR(field1, field2) })
        return out
    }

    fun getGrutStringName(activity : FragmentActivity, field : ICustomField) : String?
    {
        var fieldName : String? = field.name
        when
        {
            // Names containing grut are treated as string resource names; any other name is
            // returned unchanged.
            field.name?.contains("grut") ?: false ->
            {
                fieldName = try
                {
                    // getIdentifier returns 0 for an unknown name, and getString then throws,
                    // which falls back to the raw name.
                    val fieldNameId : Int = activity.resources.getIdentifier(field.name, "string", activity.packageName)
                    activity.getString(fieldNameId)
                } catch (exception: Exception)
                {
                    field.name
                }
            }
        }
        return fieldName
    }

    fun getGrutStringValue(activity : FragmentActivity, field : ICustomField) : String?
    {
        var fieldValue : String? = field.value
        // Only grut_adresstyp values are translated: codes 0, 1, 2 and 9 map to string resources,
        // and any other value is returned as is.
        when(field.name)
        {
           GRUT_ADRESSTYP ->
           {
               fieldValue = when(field.value)
               {
                   "0" -> activity.getString(R.string.grut_adresstyp_0)
                   "1" -> activity.getString(R.string.grut_adresstyp_1)
                   "2" -> activity.getString(R.string.grut_adresstyp_2)
                   "9" -> activity.getString(R.string.grut_adresstyp_9)
                   else ->  field.value
               }
           }
        }
        return fieldValue
    }

    fun getCurrentFilter(parentId : Int) : List<Int>
    {
        // Returns an empty list when no filter is stored for this parent.
        return if (mSelectedFilters.containsKey(parentId) && mSelectedFilters[parentId] != null) mSelectedFilters[parentId]!! else ArrayList()
    }

    fun updateCurrentFilter(parentId : Int, filter : List<Int>)
    {
        // Replaces the stored filter rather than merging with it.
        mSelectedFilters[parentId] = filter
    }

    fun downloadAttachment(link : String)
    {
        // If the transfer manager is unavailable, the call does nothing.
        mTransferManager?.let { manager ->
            manager.downloadAttachment(link,
                    object : TransferManager.DownloadObserver {
                        override fun onFinish(fileName: String?, mime: String?)
                        {
                            // A successful download is only logged; the view is not notified.
                            val logBuilder = StringBuilder()
                            logBuilder.append("downloadAttachment finished: ")
                                    .append(fileName?.let {"fileName: " + fileName + ", "} )
                                    .append(mime?.let {"mime: " + mime + ", "} )
                            Log.d(TAG, logBuilder.toString())
                        }
                        override fun onError()
                        {
                            // The view notification is posted through runOnMainThread rather than
                            // made on the callback's own thread.
                            mBoundedView?.let { runOnMainThread { it.onSomeError(R.string.file_transfer_download_error) } }
                            Log.d(TAG, "downloadAttachment error")
                        }
                        override fun isSilent(): Boolean = false
                    }
            )
        }

    }
}
