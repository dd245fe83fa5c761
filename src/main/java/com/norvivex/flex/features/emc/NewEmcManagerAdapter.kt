/*
 * Keeps a local cache of issues for one configured project in step with a gateway repository, and
 * reports changes to an optional IOfsObserver. Construction does four things: it fetches user
 * groups, resolves the project from the server config, sets mParams and sets issuesObservable.
 * Every later request chain flatMaps from issuesObservable, and until it is set most request
 * methods find it null and do nothing. Loads, push events and edits all end the same way: a detail
 * fetch becomes an Issue through IssueFactory, isMineIssue checks it against myTeam and groups,
 * and mOrders gains or loses it before the observer is told. Most loads first refresh
 * mCustomFields from the server, and lockUpdateTask lets only one list load or push-driven refresh
 * run at a time.
 */
package com.norvivex.flex.features.emc

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.norvivex.connectiongateway.IssueUtil
import com.norvivex.connectiongateway.retrofit.GatewayRepository
import com.norvivex.connectiongateway.retrofit.beans.Attachment
import com.norvivex.connectiongateway.retrofit.beans.CustomField
import com.norvivex.connectiongateway.retrofit.beans.GroupResponse
import com.norvivex.connectiongateway.retrofit.beans.GroupsResponse
import com.norvivex.connectiongateway.retrofit.beans.IssueResponse
import com.norvivex.connectiongateway.retrofit.beans.IssueRest
import com.norvivex.connectiongateway.retrofit.beans.Project
import com.norvivex.connectiongateway.retrofit.beans.SimpleIssueBody
import com.norvivex.connectiongateway.retrofit.beans.Upload
import com.norvivex.connectiongateway.retrofit.beans.UserGroupResponse
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.features.emc.entities.IOrder
import com.norvivex.flex.features.emc.entities.Issue
import com.norvivex.flex.features.emc.entities.IssueFactory
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.server_config.ServerConfigManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.HashMap
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Constructing the adapter starts network work straight away through the init block: the group
 * fetch, the project download, the event listeners and the notification manager. stop() ends the
 * notifications and the subscriptions held in mDisposables.
 */
@SuppressLint("UseSparseArrays")
class NewEmcManagerAdapter(
    val tasksObserver: IOfsObserver?,
    val context: Context,
    private var mFeature: EmcFeature
) : IOfsManager {


    /**
     * Every network chain in this class starts from observeGateway() or from one of this helper's
     * listener streams.
     */
    private val gatewayHelper: GatewayHelper = GatewayHelper()
    /**
     * Maps a group id to its group and member users. initTeamGroups replaces the whole map, and
     * the group listeners then edit it in place. isMineIssue reads the member lists from it.
     */
    private var groups: MutableMap<Int, GroupResponse> = ConcurrentHashMap()

    /**
     * Set inside getDownloadProjectObservable. It stays null when no project matches the
     * configured identifier, and while it is null createIssueBody returns null.
     */
    private var mCurrentProject: Project? = null
    /**
     * Read once at construction. A null user leaves assigned_to_id out of the query params, makes
     * createIssueBody return null, and puts a null id into myTeam.
     */
    private var mCurrentUser: User? = ServiceManagers.get(UserManager::class.java)?.currentUser
    /**
     * Cache of issues by id, shared by every method here. The map steps of the list loads write to
     * it on io threads, and the observers read and write it on the main thread, hence the
     * synchronized map.
     */
    private val mOrders: MutableMap<Int, IOrder> =
        Collections.synchronizedMap(HashMap<Int, IOrder>())
    /**
     * Query map for getIssuesList. getRootTasks dereferences it with !!, so downloadProject or
     * getTaskList must set it before root tasks are loaded.
     */
    private var mParams: MutableMap<String, String>? = null
    /**
     * Emits the gateway's emcRepository. It is null until a project download succeeds, and any
     * chain built from it with ?. is skipped entirely while it is null.
     */
    internal var issuesObservable: Observable<GatewayRepository>? = null
    /**
     * Ids whose assignment counts as mine. The only element is the current user's id, added in
     * init.
     */
    private var myTeam: CopyOnWriteArrayList<Int?> = CopyOnWriteArrayList()
    /**
     * True while a list load or push refresh holds the update lock. It is read and written under
     * the lockUpdateTasks monitor.
     */
    private val isNowUpdating: AtomicBoolean = AtomicBoolean(false)
    private val lockUpdateTasks: Object = Object()
    private val TAG = NewEmcManagerAdapter::class.java.simpleName
    /**
     * Started in init and stopped in stop(). It sends the edit broadcasts and shows per-issue
     * notifications.
     */
    internal var mNotificationManager = NotificationManager()
    /**
     * Only the group fetch and the event listener subscriptions are added here, so clear() in
     * stop() ends those. The other request chains run on their own.
     */
    private val mDisposables = CompositeDisposable()

    /**
     * Ascending by id, so ids 7 and 3 sort as 3, 7.
     */
    private val comparatorById = Comparator<IOrder> { t1, t2 ->
        when {
            t1.id > t2.id -> 1
            t1.id < t2.id -> -1
            else -> 0
        }
    }

    /**
     * Descending by statusId. The loads sort by id first and then by status, and because the sort
     * is stable, equal statuses keep ascending ids. Example: (id 5, status 2), (id 3, status 1),
     * (id 4, status 2) ends as 4, 5, 3.
     */
    private val comparatorByStatus = Comparator<IOrder> { t1, t2 ->
        when {
            t1.statusId < t2.statusId -> 1
            t1.statusId > t2.statusId -> -1
            else -> 0
        }
    }

    /**
     * Issue id mapped to the parentId it had in the cache before a push refetch.
     * onUpdateListIssues uses it to refresh the old parent when the new parent is not cached.
     */
    private val mParentCurrentUpdatedOrder = Collections.synchronizedMap(HashMap<Int, Int>())
    /**
     * Receives the last file entry of each issue response in addAttachmentToOder.
     */
    private val filesUpload = ArrayList<Attachment>()
    /**
     * Replaced with the server's "issue" custom fields before list loads, order creation and push
     * refreshes. addAttachmentToOder and updateOrderStatus look fields up here by name, so they
     * find nothing until one such load has run.
     */
    internal val mCustomFields =
        Collections.synchronizedList(ArrayList<CustomField>())

    /**
     * Returns the shared list itself, so callers see later refreshes and edits made through
     * find().
     */
    override fun getEnabledCustomFields() = mCustomFields

    /**
     * Replaces groups with a new map keyed by group id. On error it only prints the stack trace,
     * and the map stays as it was.
     */
    private fun initTeamGroups() {
        // groups stays empty until this first response arrives. The group listeners and
        // isMineIssue read it, so until then no group-assigned issue counts as ours.
        mDisposables.add(gatewayHelper.observeGateway()
            .flatMap { it.emcRepository.groupsList }
            .subscribe(Consumer { t: GroupsResponse ->
                groups = ConcurrentHashMap(t.groups.associateBy { it.id })
            }, Consumer<Throwable> { it.printStackTrace() })
        )

    }


    /**
     * Returns false when there is no active network. The write operations use it as a guard and
     * report network_not_connected instead of sending anything.
     */
    override fun isNetworkEnabled(): Boolean {
        val cm: ConnectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        return activeNetwork?.isConnected ?: false
    }

    /**
     * Subscribes to the gateway's push streams, and every handler runs on the main thread. Issue
     * events carry id lists for onUpdateListIssues, with deletes passing forRemove true. Group
     * events edit groups and then ask the presenter for a fresh task list, because group
     * membership decides which issues isMineIssue accepts.
     */
    private fun initEventsListener() {
        mDisposables.add(gatewayHelper.createIssueListener()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                Log.d(TAG, "createIssueListener")
                onUpdateListIssues(it, false)
            })
        )
        mDisposables.add(gatewayHelper.updateIssueListener()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                Log.d(TAG, "updateIssueListener")
                onUpdateListIssues(it, false)
            })
        )
        mDisposables.add(gatewayHelper.deleteIssueListener()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                Log.d(TAG, "deleteIssueListener")
                onUpdateListIssues(it, true)
            })
        )
        mDisposables.add(gatewayHelper.addUserGroupListener()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                Log.d(TAG, "addUserGroupListener")
                // A new group is stored with -1 as its second constructor value and an empty
                // string beside each user id. isMineIssue reads only the user ids.
                groups[it.id] = GroupResponse(it.id, -1, it.name, it.users.map {
                    UserGroupResponse(it, "")
                })
                mFeature.mainTasksPresenter.getTaskList(true)
            })
        )

        mDisposables.add(gatewayHelper.removeUserGroupListener()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                Log.d(TAG, "removeUserGroupListener")
                // Unknown group ids are ignored, so no reload is triggered for them.
                if (groups.containsKey(it.id)) {
                    groups.remove(it.id)
                    mFeature.mainTasksPresenter.getTaskList(true)
                }
            })
        )

        mDisposables.add(gatewayHelper.removeGroupListener()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                Log.d(TAG, "removeUserGroupListener")
                // Removes every listed id. The reload below runs even when none of them were
                // cached.
                it.forEach { id ->
                    groups.remove(id)
                }
                mFeature.mainTasksPresenter.getTaskList(true)
            })
        )

        mDisposables.add(gatewayHelper.updateGroupListener()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                Log.d(TAG, "removeUserGroupListener")
                if (groups.containsKey(it.id)) {
                    // Only the name is updated. The member list kept from earlier responses is
                    // unchanged.
                    groups[it.id]?.name = it.name
                    mFeature.mainTasksPresenter.getTaskList(true)
                }
            })
        )
    }

    /**
     * Fetches the project list and stores the match in mCurrentProject as a side effect of map.
     * When nothing matches, the mapper returns null, which RxJava 2 rejects with a
     * NullPointerException. downloadProject shows its project-download error toast for exactly
     * that case.
     */
    private fun getDownloadProjectObservable(): Observable<Project?> {
        val config = ServiceManagers.get(ServerConfigManager::class.java)
        return gatewayHelper.observeGateway()
            .flatMap { it.emcRepository.getProjects() }
            .map {
                // the last project with the configured identifier wins
                mCurrentProject = it.projects.lastOrNull {
                    // Compares against the "emc_project" config value. If the ServerConfigManager
                    // lookup returns null, the comparison is against null.
                    it.identifier == config?.getConfig("emc_project")
                }
                return@map mCurrentProject
            }
    }

    override fun stop() {
        mNotificationManager.stop()
        mDisposables.clear()
    }

    /**
     * Only onComplete sets mParams and issuesObservable. If the stream errors, both stay unset
     * until getTaskList downloads the project itself.
     */
    private fun downloadProject() {
        getDownloadProjectObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : DisposableObserver<Project?>() {
                override fun onComplete() {
                    // Runs after the map step above has set mCurrentProject, so the params include
                    // the project id when one matched.
                    mParams = initIssuesParamMap(0)
                    initGetTaskListObservable()
                }

                override fun onNext(t: Project?) = Unit

                override fun onError(e: Throwable) {
                    if (e is NullPointerException) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.error_download_project),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    Log.d(TAG, "error downloadProject $e")
                }
            })
    }

    /**
     * Stores a chain rather than a repository, so each later flatMap subscribes to
     * observeGateway() again to reach the repository.
     */
    private fun initGetTaskListObservable() {
        issuesObservable = gatewayHelper.observeGateway().map { it.emcRepository }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Builds the issue-list query from the cached project and user. Example: project 12 and user
     * 40 give project_id=12, assigned_to_id=40, status_id=*. A missing project or user drops its
     * key, and the offset argument is not read.
     */
    private fun initIssuesParamMap(offset: Int): MutableMap<String, String> {
        val params = HashMap<String, String>()
        mCurrentProject?.let { params["project_id"] = it.id.toString() }
        mCurrentUser?.let { params["assigned_to_id"] = it.id.toString() }
        params["status_id"] = "*"
        return params
    }

    /**
     * Reads the cache only, with no network request.
     */
    override fun getIssueById(id: Int) = mOrders[id]

    /**
     * Uploads the file and builds an update body that can carry actual_time and Signature custom
     * fields. It then sends updateIssue, records the returned last file, broadcasts an edit
     * notice, refetches the issue and replaces the cached copy.
     */
    override fun addAttachmentToOder(
        id: Int,
        uri: Uri?,
        description: String?,
        resolveAfter: Boolean,
        resolveTimeHrs: Float,
        signatureName: String?,
        saveInMemory: Boolean

    ) {
        if (!isNetworkEnabled()) {
            tasksObserver?.onSomeError(context.getString(R.string.network_not_connected))
            return
        }
        // An id missing from the cache makes the whole call do nothing, and no error is reported.
        mOrders[id]?.let { iOrder ->
            var createIssueBody: SimpleIssueBody?
            val simpleIssueBody = Ref.ObjectRef<SimpleIssueBody?>()
            simpleIssueBody.element = null
            // uploadAttachment returns null for a null uri or an unknown MIME type, and the rest
            // of the chain is then skipped. Passing !saveInMemory means the source is deleted
            // after a successful upload.
            uploadAttachment(uri, description, !saveInMemory)?.flatMap {
                createIssueBody = createIssueBody(
                    iOrder,
                    it,
                    false,
                    ArrayList<CustomField>().apply {
                        // Adds actual_time only when resolving with a nonzero time, so 1.5f
                        // becomes the value "1.5". find() returns the element of the shared
                        // mCustomFields list, so these assignments change that shared object too.
                        if (resolveAfter && resolveTimeHrs != 0f) {
                            getEnabledCustomFields().find { it._name == "actual_time" }?.let {
                                it.value = resolveTimeHrs.toString()
                                it.isMissed = true
                                it.isMandatory = true
                                it.isEmpty = false
                                it
                            }?.let {
                                it.multiple = false
                                it.possibleTasks = null
                                it.custom_field_format_id = 4
                                it
                            }?.let { add(it) }
                        }

                        // The Signature field follows the same pattern with format id 1. It is
                        // skipped when no signature name is given or the field is not among the
                        // cached fields.
                        if (signatureName != null) {
                            getEnabledCustomFields().find { it._name == "Signature" }?.let {
                                it.value = signatureName
                                it.isMissed = true
                                it.isMandatory = true
                                it.isEmpty = false
                                it
                            }?.let {
                                it.multiple = false
                                it.possibleTasks = null
                                it.custom_field_format_id = 1
                                it
                            }?.let { add(it) }
                        }
                    }
                )
                simpleIssueBody.element = createIssueBody
                // createIssueBody returns null without a project or user. The !! below then throws
                // inside flatMap, which ends the chain in onError, where the failure is only
                // logged.
                issuesObservable?.flatMap {
                    it.updateIssue(
                        id, createIssueBody!!
                    )
                }
            }?.flatMap {
                iOrder.apply {
                    // Only the last file in the response is recorded.
                    if (!it.issue.files.isNullOrEmpty()) {
                        filesUpload.add(it.issue.files!!.last())
                    }
                }
                Observable.just(it)
            }?.flatMap {
                // The broadcast is sent once updateIssue has emitted, before the details are
                // refetched.
                mNotificationManager.sendUpdateNotification(
                    "EDIT_EXIST_ISSUE_BROADCAST",
                    id,
                    "Status attachment uploaded"
                )

                return@flatMap issuesObservable
            }?.flatMap {
                return@flatMap it.getDetailsIssue(id)
            }?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : DisposableObserver<IssueResponse>() {
                    override fun onComplete() = Unit

                    // The refreshed issue replaces the cached one, whether or not isMineIssue
                    // accepts it.
                    override fun onNext(t: IssueResponse) {
                        val issue = IssueFactory.createIssue(t.issue)
                        mOrders[issue.id] = issue
                        tasksObserver?.orderUpdated(issue)
                    }

                    override fun onError(e: Throwable) {
                        Log.d(TAG, "error $e")
                    }

                })
        }
    }

    /**
     * Copies the content uri into a temp file and uploads it, returning one Upload that carries
     * the display name, MIME type and description. The returned chain is lazy: the copy and the
     * upload happen only when a caller subscribes.
     */
    private fun uploadAttachment(
        uriFile: Uri?,
        description: String?,
        deleteAfterUpload: Boolean
    ): Observable<List<Upload>>? {
        if (uriFile != null) {
            val contentResolver = context.contentResolver
            val stream = contentResolver.openInputStream(uriFile)
            val cursor = contentResolver.query(uriFile, arrayOf("_display_name"), null, null, null)
            var fileName = uriFile.lastPathSegment
            // Prefers the provider's display name and falls back to the uri's last path segment.
            if (cursor != null && cursor.moveToNext()) {
                fileName = cursor.getString(0)
            }
            // The name becomes the temp file's suffix, so "photo.jpg" gives tmp_ plus a random
            // part plus photo.jpg. A null name gives the ".tmp" suffix.
            val file = File.createTempFile("tmp_", fileName, context.cacheDir)
            val type = contentResolver.getType(uriFile)
            // Without a MIME type nothing is uploaded: the code below closes the stream, removes
            // the temp file and returns null.
            if (type != null) {
                val fileDescription = description ?: ""
                cursor?.close()
                return issuesObservable
                    ?.flatMap { repo ->
                        file.copyInputStreamToFile(stream!!)
                        // Sends the temp copy. The doFinally below removes that copy whether the
                        // upload completes, fails or is disposed, and the maps after it set the
                        // filename, the content type and the description, which is empty when none
                        // was given.
                        repo.uploadFile(file)
                    }
                    ?.doOnComplete {
                        // The source is deleted only after the upload completes, never on error.
                        if (deleteAfterUpload) deleteSourceFile(uriFile)
                    }
                    ?.doOnError {
                        Log.d(TAG, "error upload $it")
                    }
                    ?.doFinally { file.delete() }
                    ?.map { it.upload }
                    ?.map { upload ->
                        upload.apply { filename = fileName }
                    }
                    ?.map { upload ->
                        listOf(upload.apply {
                            content_type = type
                            this.description = fileDescription
                        })
                    }
            }
            // Cleanup path for content without a MIME type.
            stream?.close()
            file.delete()
            cursor?.close()
        }
        return null
    }

    /**
     * Deletes the content behind the uri through the content resolver. addAttachmentToOder calls
     * it after upload when saveInMemory is false.
     */
    internal fun deleteSourceFile(uriFile: Uri?) {
        if (uriFile == null) {
            return
        }
        context.contentResolver.delete(uriFile, null, null)
    }

    /**
     * use closes both streams even when the copy throws.
     */
    private fun File.copyInputStreamToFile(inputStream: InputStream) {
        inputStream.use { input ->
            FileOutputStream(this).use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Sends the cached order's current fields as the update body. Callers such as closeIssueById
     * and updateOrderStatus change the cached order first. The cache is not refetched here, and
     * success triggers a broadcast and a toast naming the id.
     */
    override fun updateOrder(id: Int) {
        if (!isNetworkEnabled()) {
            tasksObserver?.onSomeError(context.getString(R.string.network_not_connected))
            return
        }
        // Nothing happens when the order is not cached or when createIssueBody returns null.
        mOrders[id]?.let { order ->
            createIssueBody(
                order, null, false, null
            )?.let { simpleIssue ->
                issuesObservable?.flatMap {
                    it.updateIssue(id, simpleIssue)
                }?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(object : DisposableObserver<IssueResponse>() {
                        override fun onNext(t: IssueResponse) {
                            mNotificationManager.sendUpdateNotification(
                                "EDIT_EXIST_ISSUE_BROADCAST",
                                id,
                                "Status has been changed"
                            )
                            Toast.makeText(
                                context,
                                String.format(
                                    context.resources.getString(R.string.t_task_n_updated), id
                                ), Toast.LENGTH_LONG
                            ).show()
                        }

                        override fun onError(e: Throwable) {
                            Log.d(TAG, "error $e")
                        }

                        override fun onComplete() = Unit
                    })
            }
        }
    }

    /**
     * Returns null unless the user, the project and the order are all known. The cast means an
     * IOrder that is not an Issue throws ClassCastException.
     */
    internal fun createIssueBody(
        order: IOrder?,
        uploads: List<Upload>?,
        newTask: Boolean,
        customFields: List<com.norvivex.connectiongateway.retrofit.beans.CustomField>?
    ): SimpleIssueBody? {
        return if (mCurrentUser != null && mCurrentProject != null && order != null) {
            SimpleIssueBody(IssueFactory.createSimpleIssue(order as Issue, uploads, newTask, customFields))
        } else null

    }

    /**
     * Builds a new issue through IssueFactory and refreshes mCustomFields. It then creates the
     * issue on the server, fetches its details by the returned id, and caches and reports the
     * result.
     */
    override fun createOrder(order: IOrder?) {
        val body = Ref.ObjectRef<SimpleIssueBody?>()
        body.element = null
        if (!isNetworkEnabled()) {
            tasksObserver?.onSomeError(context.getString(R.string.network_not_connected))
            return
        }
        order?.let { iOrderSave ->
            val issue = IssueFactory.createNewIssue(iOrderSave, mCurrentProject, mCurrentUser)
            issuesObservable
                ?.flatMap { it.getCustomFields("issue") }
                ?.flatMap { fields ->
                    mCustomFields.apply {
                        clear()
                        addAll(fields.custom_fields)
                    }
                    // body.element is null when no project or user is known, and the next step
                    // then has no body to send.
                    body.element = createIssueBody(issue, null, true, null)
                    issuesObservable
                }
                ?.flatMap { repo ->
                    body.element?.let { repo.createIssue(it) }
                }
                ?.flatMap { response ->
                    issuesObservable?.flatMap { it.getDetailsIssue(response.issue._id) }
                }
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : DisposableObserver<IssueResponse>() {
                    override fun onNext(t: IssueResponse) {
                        val issue = IssueFactory.createIssue(t.issue)
                        mOrders[issue.id] = issue
                        tasksObserver?.orderUpdated(issue)
                    }

                    override fun onError(e: Throwable) {
                        Log.d(TAG, "error $e")
                    }

                    override fun onComplete() = Unit
                })
        }
    }

    /**
     * Refetches an issue only when its cached copy counts as mine, so ids that are not cached are
     * ignored. Based on the fresh data, it then keeps or evicts the issue and reports it as
     * updated or removed.
     */
    override fun getOrderDetails(id: Int) {
        val iOrderSave = Ref.ObjectRef<IOrder?>()
        iOrderSave.element = mOrders[id]
        if (isMineIssue(iOrderSave.element)) {
            issuesObservable?.flatMap { it.getDetailsIssue(id) }
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : DisposableObserver<IssueResponse>() {
                    override fun onNext(t: IssueResponse) {
                        val issue = IssueFactory.createIssue(t.issue)
                        // Ownership is checked again on the fresh data, because reassignment can
                        // move the issue out of the user's scope.
                        if (isMineIssue(issue)) {
                            iOrderSave.element = mOrders.put(id, issue)
                            tasksObserver?.orderUpdated(issue)
                        } else {
                            iOrderSave.element = mOrders.remove(id)
                            tasksObserver?.onOrderRemoved(issue)
                        }
                        // Removes the entry keyed by the fetched issue's own id.
                        if (mParentCurrentUpdatedOrder.containsKey(issue.id)) {
                            mParentCurrentUpdatedOrder.remove(issue.id)
                        }
                    }

                    override fun onError(e: Throwable) {
                        Log.d(TAG, "error $e")
                    }

                    override fun onComplete() = Unit
                })
        }
    }

    @Deprecated("duplicated method")
    override fun updateIssueById(issueId: Int, issueNote: String?) = Unit

    @Deprecated("old api method")
    override fun updateIssueBySubject(issueSubject: String?, issueNote: String?) = Unit

    /**
     * Marks the cached order resolved, status id 3, before sending. If the update fails, the cache
     * keeps the new status.
     */
    override fun closeIssueById(id: Int) {
        if (!isNetworkEnabled()) {
            tasksObserver?.onSomeError(context.getString(R.string.network_not_connected))
            return
        }
        val order = mOrders[id]
        if (order == null) {
            tasksObserver?.onSomeError(context.getString(R.string.t_task_not_found))
            return
        }
        // getStatusId maps the resolved string id to 3.
        order.statusId = getStatusId(R.string.redmine_status_resolved)
        updateOrder(id)
    }

    @Deprecated("2 or more task can have equals subject")
    override fun closeIssueBySubject(s: String?) {
    }

    /**
     * Entries are string resource ids. They double as the keys that getStatusId translates.
     */
    private val statusItems = listOf(
        R.string.redmine_status_new,
        R.string.redmine_status_in_progress,
        R.string.redmine_status_resolved,
        R.string.redmine_status_feedback,
        R.string.redmine_status_closed,
        R.string.redmine_status_rejected
    )

    /**
     * In enhanced floor mode the user can only pick in progress.
     */
    private val statusItemsEnhancedFloor = listOf(R.string.redmine_status_in_progress)


    /**
     * The filter offers the same six statuses as statusItems.
     */
    private val filterStatuses = listOf(
        R.string.redmine_status_new,
        R.string.redmine_status_in_progress,
        R.string.redmine_status_resolved,
        R.string.redmine_status_feedback,
        R.string.redmine_status_closed,
        R.string.redmine_status_rejected
    )

    /**
     * Runs after all the properties above are initialized, since Kotlin runs initializers and init
     * blocks in declaration order. myTeam receives the current user's id here, and that is the
     * only id isMineIssue matches.
     */
    init {
        initTeamGroups()
        myTeam.add(mCurrentUser?.id)
        downloadProject()
        initEventsListener()
        mNotificationManager.start(context)
    }


    /**
     * The id argument is not read. The setting is read again on every call.
     */
    override fun getStatusItems(id: Int) =
        if (Settings(context).isEmcEnhancedFloor)
            statusItemsEnhancedFloor
        else statusItems

    override fun getFiltersItems() = filterStatuses

    /**
     * Takes one of the status string resource ids and returns numeric ids 1 to 6. Any other value
     * returns 5, the same as closed.
     */
    override fun getStatusId(positionInStatusList: Int): Int = when (positionInStatusList) {
        R.string.redmine_status_new -> 1
        R.string.redmine_status_in_progress -> 2
        R.string.redmine_status_resolved -> 3
        R.string.redmine_status_feedback -> 4
        R.string.redmine_status_closed -> 5
        R.string.redmine_status_rejected -> 6
        else -> 5
    }

    /**
     * True only for the in-progress string id, because only it maps to 2.
     */
    override fun isInProgress(positionInStatusList: Int) = getStatusId(positionInStatusList) == 2

    /**
     * Sets the new status on the cached issue and then calls updateOrder. Moving to in progress
     * stamps grut_in_progress_from with the current date, and a location goes into notes and the
     * GPS field. Fields missing from mCustomFields are not added, and an unknown order id does
     * nothing.
     */
    override fun updateOrderStatus(orderId: Int, status: Int, location: String?) {
        getIssueById(orderId)?.also { issue ->
            issue.statusId = getStatusId(status)
            if (isInProgress(status)) {
                getEnabledCustomFields().find { field ->
                    field._name == "grut_in_progress_from"
                }?.let { field ->
                    issue.customFields = issue.customFields.filter {
                        it.name != "grut_in_progress_from"
                    }.toMutableList().also {
                        it += com.norvivex.flex.features.emc.entities.CustomField(
                            field._id,
                            "grut_in_progress_from",
                            IssueUtil.dateToString(Date())
                        )
                    }
                }
            }
            // The location text also replaces the notes.
            if (location != null) {
                issue.notes = location
                getEnabledCustomFields().find { field ->
                    field._name == "GPS"
                }?.let { field ->
                    issue.customFields = issue.customFields.filter {
                        it.name != "GPS"
                    }.toMutableList().also {
                        it += com.norvivex.flex.features.emc.entities.CustomField(
                            field._id,
                            "GPS",
                            location
                        )
                    }
                }
            }

            updateOrder(orderId)
        }
    }

    /**
     * Accepts three routes. The first is a direct assignee in myTeam, for example assignee 40 when
     * the user is 40. The second is a group assignment whose cached members include a team id, for
     * example group 7 with users 40 and 41. The third is an issue whose cached parent is directly
     * assigned to a team id. A null order returns false.
     */
    override fun isMineIssue(order: IOrder?): Boolean {
        order?.let { iOrderSave ->

            iOrderSave.assignee?.let {
                if (myTeam.contains(iOrderSave.assignee?.id)) {
                    return true
                }
            }

            // Empty until initTeamGroups' response arrives, so group assignments are not matched
            // before then.
            if (iOrderSave.isGroupAssigned) {
                if (iOrderSave.assignee != null && groups.containsKey(iOrderSave.assignee!!.id)) {
                    val find = groups[iOrderSave.assignee!!.id]?.users?.filter {
                        myTeam.contains(it.id)
                    }

                    if (!find.isNullOrEmpty()) {
                        return true
                    }
                }
            }

            // Only the parent's direct assignee is checked, not its group. A parent missing from
            // the cache gives false.
            if (iOrderSave.parentId != 0) {
                return mOrders[iOrderSave.parentId]?.let {
                    it.assignee?.let { it1 -> myTeam.contains(it1.id) }
                } ?: false
            }
        }

        return false
    }

    /**
     * Returns null when issuesObservable is not set yet.
     */
    internal fun getDetailsTask(id: Int): Observable<IssueResponse>? {
        return issuesObservable?.flatMap { it.getDetailsIssue(id) }
    }

    /**
     * Refreshes the custom fields and lists issues with mParams. It then fetches details for each
     * issue with one request per issue, caches all of them, keeps the root tasks that count as
     * mine and sorts them. The update lock is held from subscription until success or error.
     */
    private fun getRootTasks(): Single<List<IOrder>>? {
        val observable = issuesObservable
        return observable?.flatMap { it.getCustomFields("issue") }
            ?.flatMap { fields ->
                mCustomFields.apply {
                    clear()
                    addAll(fields.custom_fields)
                }
                observable
            }
            ?.flatMap(Function<GatewayRepository, Observable<List<IssueRest>>> {
                it.getIssuesList(
                   mParams!!
                ).map { it.issues }
            })
            ?.flatMapIterable { it }
            ?.flatMap(Function<IssueRest, Observable<IssueResponse>?> { this.getDetailsTask(it._id) })
            ?.map(Function<IssueResponse, IOrder> {
                val issue = IssueFactory.createIssue(it.issue)
                mOrders[issue.id] = issue
                return@Function issue
            })?.toList()
            ?.map(Function<List<IOrder>, List<IOrder>> {
                // Runs after toList has collected every issue, so each one is already cached and
                // parents from the same load are visible to isMineRootTask.
                it.filter { mineIssue ->
                    isMineRootTask(mineIssue)
                }.toMutableList().also {
                    it.sortWith(comparatorById)
                    it.sortWith(comparatorByStatus)
                }
            })
            ?.doOnSubscribe { lockUpdateTask(true) }
            ?.doOnSuccess { lockUpdateTask(false) }
            ?.doOnError { lockUpdateTask(false) }
            ?.subscribeOn(Schedulers.io())
    }

    /**
     * Puts a child task at the root when its parent is not cached or is not mine. Example: a child
     * whose parent is assigned to someone else is shown at the top level.
     */
    private fun isMineRootTask(order: IOrder) = isMineIssue(order) &&
            (order.parentId == 0 ||  checkOrderIsChildOfForeignTask(order))

    /**
     * Refreshes the custom fields and fetches and caches the parent. It then fetches and caches
     * each id in the parent's childrenId. Only the children are returned, sorted, and they are not
     * filtered by isMineIssue.
     */
    private fun downloadChildrenOfTask(parentId: Int): Single<List<IOrder>>? {
        return issuesObservable?.flatMap { it.getCustomFields("issue") }
            ?.flatMap { it ->
                mCustomFields.apply {
                    clear()
                    addAll(it.custom_fields)
                }
                getDetailsTask(parentId)
            }
            ?.map {
                val issue = IssueFactory.createIssue(it.issue)
                mOrders[issue.id] = issue
                return@map issue
            }?.flatMapIterable { it.childrenId }
            ?.flatMap { childId -> getDetailsTask(childId) }
            ?.map {
                val issue = IssueFactory.createIssue(it.issue)
                mOrders[issue.id] = issue
                return@map issue
            }?.toList()
            ?.map {
                Collections.sort(it, comparatorById)
                Collections.sort(it, comparatorByStatus)
                return@map it
            }
            ?.doOnSubscribe { lockUpdateTask(true) }
            ?.doOnSuccess { lockUpdateTask(false) }
            ?.doOnError { lockUpdateTask(false) }
            ?.subscribeOn(Schedulers.io())
    }

    /**
     * A positive parentId loads that task's children, and 0 or less loads root tasks. Without a
     * project it first downloads one and sets mParams and issuesObservable. When no project
     * matches, the null from that step turns the Single into an error.
     */
    override fun getTaskList(parentId: Int): Single<List<IOrder>>? {
        if (mCurrentProject == null) {
            return Single.fromObservable(
                getDownloadProjectObservable()
                    .map {
                        mParams = initIssuesParamMap(0)
                        initGetTaskListObservable()
                    }
            ).flatMap {
                if (parentId > 0) {
                    downloadChildrenOfTask(parentId)
                } else {
                    getRootTasks()
                }
            }
        }
        // lockUpdateTask is declared to throw InterruptedException. Here the interrupt flag is
        // restored and null is returned.
        try {
            return if (parentId > 0) downloadChildrenOfTask(parentId) else getRootTasks()
        } catch (ex: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        return null
    }

    // Allows only one task list update at a time; locking waits until the running update releases it
    @Throws(InterruptedException::class)
    private fun lockUpdateTask(lock: Boolean) {
        if (lock) {
            synchronized(lockUpdateTasks) {
                // The loop rechecks after every wake-up, so when notifyAll wakes several waiters
                // only one of them takes the flag.
                while (isNowUpdating.get()) {
                    lockUpdateTasks.wait()
                }
                isNowUpdating.set(true)
            }
        } else {
            synchronized(lockUpdateTasks) {
                // Release clears the flag and wakes every waiter under the same monitor.
                isNowUpdating.set(false)
                lockUpdateTasks.notifyAll()
            }
        }
    }

    /**
     * True when the order has a parent that is either not cached or not mine. For example,
     * parentId 12 with no cached 12 gives true. A null order or a root order gives false.
     */
    override fun checkOrderIsChildOfForeignTask(order: IOrder?) : Boolean {
        if (order != null && order.parentId != 0) {
            val parent = mOrders[order.parentId]
            return parent == null || !isMineIssue(parent)
        }
        return false
    }

    /**
     * For removals, cached ids are dropped with a notification and a removed callback, and ids not
     * in the cache are ignored. For other events, the method takes the update lock, refreshes the
     * custom fields, remembers each cached issue's parent, refetches every id and keeps only
     * issues of the current project.
     */
    private fun onUpdateListIssues(idList: List<Int>, forRemove: Boolean) {
        if (forRemove) {
            idList.forEach { id ->
                mOrders.remove(id)?.let {
                    mNotificationManager.showNotification(it, forRemove,false)
                    tasksObserver?.onOrderRemoved(it)
                }
            }
        } else {
            issuesObservable
                ?.doOnSubscribe {
                    lockUpdateTask(true)
                }
                ?.flatMap { it.getCustomFields("issue") }
                ?.flatMap { it ->
                    mCustomFields.apply {
                        clear()
                        addAll(it.custom_fields)
                    }
                    Observable.fromIterable(idList)
                }
                ?.flatMap(Function<Int, Observable<IssueResponse>?> { id ->
                    if (mOrders.containsKey(id)) {
                        if (mOrders[id] != null) {
                            val parentId = mOrders[id]!!.parentId
                            // Records the parent from before the refetch, so that parent can still
                            // be refreshed if the issue has moved to a parent that is not cached.
                            mParentCurrentUpdatedOrder[id] = parentId
                        }
                    }
                    getDetailsTask(id)

                })?.filter {
                    // Issues from other projects are dropped without touching the cache.
                    it.issue.project?.id == mCurrentProject?.id
                }
                ?.map { it.issue }
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : DisposableObserver<IssueRest>() {
                    override fun onNext(t: IssueRest) {
                        // A mine issue is cached and reported as updated. Otherwise the cached
                        // copy is evicted and reported as removed, and an issue that was never
                        // cached leads to nothing further.
                        val deleteIssue = AtomicBoolean(false)
                        val issue = IssueFactory.createIssue(t)
                        var retIssue: IOrder? = null
                        if (isMineIssue(issue)) {
                            mOrders.put(issue.id, issue)
                            retIssue = issue
                        } else {
                            retIssue = mOrders.remove(issue.id)
                            deleteIssue.set(true)
                        }

                        if (retIssue != null) {
                            // For an evicted issue, this check runs on the old cached copy, so a
                            // notification appears only if that copy was mine.
                            if (isMineIssue(retIssue)) {
                                mNotificationManager.showNotification(retIssue, false, deleteIssue.get())
                            }

                            // Refreshes the new parent when it is cached. Otherwise it refreshes
                            // the parent recorded before the refetch, if that one is cached.
                            if (retIssue.parentId != 0 && mOrders.containsKey(retIssue.parentId)) {
                                getOrderDetails(retIssue.parentId)
                            } else {
                                if (mParentCurrentUpdatedOrder.containsKey(retIssue.id)) {
                                    val parentCurrentUpdate =
                                        mParentCurrentUpdatedOrder[retIssue.id]
                                    if (mOrders.containsKey(parentCurrentUpdate)) {
                                        mParentCurrentUpdatedOrder[retIssue.id]?.let { id ->
                                            getOrderDetails(
                                                id
                                            )
                                        }
                                    }

                                }
                            }

                            // Refreshes each child. getOrderDetails skips children that are not
                            // cached as mine.
                            retIssue.childrenId?.takeIf { it.isNotEmpty() }?.let {
                                it.forEach { childId ->
                                    getOrderDetails(childId)
                                }
                            }

                            if (!deleteIssue.get()) {
                                tasksObserver?.orderUpdated(retIssue)
                            } else {
                                tasksObserver?.onOrderRemoved(retIssue)
                            }
                        }
                    }

                    // Releases the lock that doOnSubscribe took, on the main thread.
                    override fun onComplete() {
                        lockUpdateTask(false)
                    }

                    override fun onError(e: Throwable) {
                        Log.d(TAG, "error $e")
                        lockUpdateTask(false)
                    }
                })
        }
    }
}
