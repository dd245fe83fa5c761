package com.norvivex.flex.features.uaj

import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.norvivex.connectiongateway.retrofit.callreq.MeaninglessStatusResponse
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalFilters
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalFilters.ToUser
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalFilters.Type
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalItem
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalRepository
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalResponse
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalsResponse
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.LifeCycle
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class UserActionJournalInteractorImpl(private val repository: UserActionJournalRepository,
                                      private val userManager: UserManager,
                                      private val notificator: IUserActionMissedCallsNotificator)
    : LifeCycle(), UserActionJournalInteractor {
    companion object {
        private val TAG = UserActionJournalInteractorImpl::class.java.simpleName
    }

    private val publishers = HashMap<String, PublishSubject<List<UserActionJournalItem>>>()
    private val compositeDisposable = CompositeDisposable()

    override fun stop() {
        publishers.clear()
        notificator.hideAllNotifications()
        compositeDisposable.dispose()
        super.stop()
    }

    override fun subscribe(type: String, publisher: PublishSubject<List<UserActionJournalItem>>) {
        publishers[type] = publisher
        refresh(type)
    }

    override fun createEntry(request: UserActionJournalItem): Observable<UserActionJournalResponse> = repository.createEntry(request)
            .subscribeOn(Schedulers.io())

    override fun deleteEntry(id: Int) {
        compositeDisposable.add(repository.deleteEntry(id)
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    Log.d(TAG, "deleteEntry($id) Response: ${response.message}, succ: ${response.success}")
                }, { e ->
                    Log.d(TAG, "deleteEntry($id) failed Response: ${e.message}")
                }))
    }

    override fun getEntries(filters: List<UserActionJournalFilters>?, page: Int?, perPage: Int?): Observable<UserActionJournalsResponse>
            = repository.getEntries(createJson(filters), page, perPage)
            .subscribeOn(Schedulers.io())

    override fun markAsReadEntry(id: Int): Observable<MeaninglessStatusResponse> = repository.markAsReadEntry(id)
            .subscribeOn(Schedulers.io())

    override fun markAsReadEntries(filters: List<UserActionJournalFilters>?): Observable<MeaninglessStatusResponse>
            = repository.markAsReadEntries(createJson(filters))
            .subscribeOn(Schedulers.io())

    override fun getNotReadEntries(filters: List<UserActionJournalFilters>?): Observable<UserActionJournalsResponse>
        = repository.getNotReadEntries(createJson(filters))
            .subscribeOn(Schedulers.io())

    override fun showUnreadNotifications() {
        compositeDisposable.add(getNotReadEntries(listOf(ToUser(
                values = listOf(userManager.currentUser.id.toString()))))
                .subscribe({ response ->
                    val unreadNotifications = response.items
                    Log.d(TAG, "notReadEntries toCurrentUser: ${unreadNotifications?.size} : $unreadNotifications")
                    notificator.showUnreadNotifications(unreadNotifications) },
                { e -> e.printStackTrace() }))
    }

    override fun registerUserAction(type: UserActionType, from: User, to: User, data: String?, temporary: Boolean) {
        Log.d(TAG, "registerUserAction: ${type.typeString} from: ${from.id}, to: ${to.id}")
        compositeDisposable.add(createEntry(UserActionJournalItem(
                type = type.typeString,
                fromUser = from.id,
                toUser = to.id,
                data = data,
                temporary = temporary
        )).subscribe({ response ->
            Log.d(TAG, "registerUserAction Response: ${response.message}, success: ${response.success}")
        }, { e ->
            Log.d(TAG, "registerUserAction Ex: ${e.message}")
        }))
    }

    override fun registerRejectAmbient(type: RejectAmbientType, from: User?, to: User) {
        Log.d(TAG, "registerRejectAmbient: ${type.typeString}${from?.let { " from: ${it.id}" } ?: ""}, to: ${to.id}")
        compositeDisposable.add(createEntry(UserActionJournalItem(
                type = type.typeString,
                fromUser = to.id,
                toUser = 0,
                data = RejectAmbientHolder(from?.id, to.id).toString(),
                temporary = true
        )).subscribe({ response ->
            Log.d(TAG, "registerRejectAmbient Response: ${response.message}, success: ${response.success}")
        }, { e ->
            Log.d(TAG, "registerRejectAmbient Ex: ${e.message}")
        }))
    }

    override fun markAsRead(id: Int) {
        compositeDisposable.add(markAsReadEntry(id)
                .subscribe({ response ->
                    Log.d(TAG, "markAsRead($id) Response: ${response.message}, succ: ${response.success}")
                }, { e ->
                    Log.d(TAG, "markAsRead($id) failed Response: ${e.message}")
                }))
    }

    override fun markAllAsRead() {
        notificator.hideAllNotifications()

        compositeDisposable.add(markAsReadEntries()
                .subscribe({ response ->
                    Log.d(TAG, "MarkAsReadEntries Response: ${response.message}, succ: ${response.success}")
                }, { e ->
                    Log.d(TAG, "MarkAsReadEntries failed Response: ${e.message}")
                }))
    }

    override fun hideNotification(notificationId: Int) {
        notificator.hideNotification(notificationId)
    }

    override fun hideAllNotifications() {
        notificator.hideAllNotifications()
    }

    fun refresh(type: String? = null) {
        compositeDisposable.add(getNotReadEntries(listOf(Type(values = listOfNotNull(type))))
                .subscribe({ response ->
                    val types = response.items?.groupBy { it.type }

                    Log.i(TAG, "refresh get types->${types?.size}")
                    types?.forEach{ type ->
                        Log.i(TAG, "refresh get values-> ${type.value.size} for type -> '${type.key}'")
                        publishers[type.key]?.onNext(type.value)
                    }
                }, { e ->
                    Log.i(TAG, "refresh -> ${e.message}")
                    CrashSilentHandler(e)
                }))
    }

    private fun createJson(filters: List<UserActionJournalFilters>?): String = GsonBuilder().create().toJson(filters)

    data class RejectAmbientHolder(@SerializedName("request_from") var from: Int? = null,
                            @SerializedName("request_to") var to: Int? = null) {
        override fun toString(): String = GsonBuilder().create().toJson(this)
    }
}
