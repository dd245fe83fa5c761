/*
 * Sends user action journal calls (create, delete, list, list unread, mark read) to a REST
 * service. Two Retrofit services are built from the same RestParameters and traffic recorder: the
 * authorization one feeds TokenStore, and the journal one carries the actual calls. Each public
 * method gives tokenStore.tokenSender a Function that takes a token string and returns the
 * matching journal API Observable. The token is the first argument of every journal call.
 */
package com.norvivex.connectiongateway.retrofit.uaj

import com.norvivex.connectiongateway.retrofit.AuthorizationApi
import com.norvivex.connectiongateway.retrofit.RetrofitServiceFactory
import com.norvivex.connectiongateway.retrofit.beans.RestParameters
import com.norvivex.connectiongateway.retrofit.callreq.MeaninglessStatusResponse
import com.norvivex.connectiongateway.retrofit.tokens.TokenStore
import com.norvivex.flex.utils.ITrafficRecorder
import com.norvivex.flex.utils.TrafficRecorder

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

class UserActionJournalRepository(restParameters: RestParameters, trafficRecorder: ITrafficRecorder) : UserActionJournal {
    /**
     * The authorization service is tagged with SOURCE_SERVICE_AUTH so that its recorded traffic is
     * kept apart from journal traffic.
     */
    private val lwpRetrofitServiceFactory: RetrofitServiceFactory<AuthorizationApi> = RetrofitServiceFactory(restParameters,
            AuthorizationApi::class.java, TrafficRecorder.SOURCE_SERVICE_AUTH, trafficRecorder)

    private val lwpService = lwpRetrofitServiceFactory.create()
    private val user = restParameters.user
    /**
     * This must stay below lwpService and user. Kotlin initializes properties in declaration
     * order, so moving it higher would give TokenStore uninitialized values.
     */
    private val tokenStore = TokenStore(lwpService, user)

    /**
     * The journal service shares the same parameters and recorder but is tagged
     * SOURCE_SERVICE_UAJ.
     */
    private val retrofitServiceFactory = RetrofitServiceFactory(restParameters, UserActionJournalApi::class.java, TrafficRecorder.SOURCE_SERVICE_UAJ, trafficRecorder)
    private val retrofitService = retrofitServiceFactory.create()

    override fun createEntry(request: UserActionJournalItem): Observable<UserActionJournalResponse> =
            tokenStore.tokenSender(object : Function<String, ObservableSource<UserActionJournalResponse>> {
                override fun apply(it: String): Observable<UserActionJournalResponse>? {
                    // The item is wrapped in UserActionJournalRequest, so the body nests it under
                    // the "user_journal" key.
                    return retrofitService?.createEntry(it, UserActionJournalRequest(request))
                }
            })

    override fun deleteEntry(id: Int): Observable<MeaninglessStatusResponse> =
            tokenStore.tokenSender(object : Function<String, ObservableSource<MeaninglessStatusResponse>> {
                override fun apply(it: String): Observable<MeaninglessStatusResponse>? {
                    return retrofitService?.deleteEntry(it, id)
                }
            })

    /**
     * The paged endpoint is used only when both page and perPage are non-null. If either is
     * missing, the unpaged call is used. For example, page=2 with perPage=null calls
     * getEntries(token, filters) and ignores the page.
     */
    override fun getEntries(filters: String, page: Int?, perPage: Int?): Observable<UserActionJournalsResponse> = if (page != null && perPage != null) {
        tokenStore.tokenSender(object : Function<String, ObservableSource<UserActionJournalsResponse>> {
            override fun apply(it: String): Observable<UserActionJournalsResponse>? {
                return retrofitService?.getEntries(it, filters, page, perPage)
            }
        })
    } else {
        tokenStore.tokenSender(object : Function<String, ObservableSource<UserActionJournalsResponse>> {
            override fun apply(it: String): Observable<UserActionJournalsResponse>? {
                return retrofitService?.getEntries(it, filters)
            }
        })
    }

    /**
     * Same token flow as getEntries, but it uses the unread-only endpoint with no paging options.
     */
    override fun getNotReadEntries(filters: String): Observable<UserActionJournalsResponse> =
            tokenStore.tokenSender(object : Function<String, ObservableSource<UserActionJournalsResponse>> {
                override fun apply(it: String): Observable<UserActionJournalsResponse>? {
                    return retrofitService?.getNotReadEntries(it, filters)
                }
            })

    /**
     * Marks one entry by id. The reply carries only a status, not the updated entry.
     */
    override fun markAsReadEntry(id: Int): Observable<MeaninglessStatusResponse> =
            tokenStore.tokenSender(object : Function<String, ObservableSource<MeaninglessStatusResponse>> {
                override fun apply(it: String): Observable<MeaninglessStatusResponse>? {
                    return retrofitService?.markAsReadEntry(it, id)
                }
            })

    /**
     * Marks as read all entries that match the filters string, in one request.
     */
    override fun markAsReadEntries(filters: String): Observable<MeaninglessStatusResponse> =
            tokenStore.tokenSender(object : Function<String, ObservableSource<MeaninglessStatusResponse>> {
                override fun apply(it: String): Observable<MeaninglessStatusResponse>? {
                    return retrofitService?.markAsReadEntries(it, filters)
                }
            })
}
