/*
 * Provides call request REST operations by building two Retrofit services from the same
 * RestParameters and traffic recorder: one for authorization and one for call requests. The
 * authorization service and the user feed a TokenStore. Every operation passes
 * tokenStore.tokenSender a Function that takes the value the store supplies and uses it as the
 * first argument of the matching CallRequestApi call. All setup happens in construction, so an
 * instance is ready as soon as it is built.
 */
package com.norvivex.connectiongateway.retrofit.callreq

import com.norvivex.connectiongateway.retrofit.AuthorizationApi
import com.norvivex.connectiongateway.retrofit.RetrofitServiceFactory
import com.norvivex.connectiongateway.retrofit.beans.BaseRestUser
import com.norvivex.connectiongateway.retrofit.beans.RestParameters
import com.norvivex.connectiongateway.retrofit.tokens.TokenStore
import com.norvivex.flex.utils.ITrafficRecorder
import com.norvivex.flex.utils.TrafficRecorder

import io.reactivex.Observable
import io.reactivex.functions.Function

class CallRequestRepository(restParameters: RestParameters,
                            trafficRecorder: ITrafficRecorder) : CallRequests {

    private val retrofitServiceFactory: RetrofitServiceFactory<AuthorizationApi>
    private val lwpService: AuthorizationApi
    private val user: BaseRestUser
    private val tokenStore: TokenStore

    private val callReqService: CallRequestApi?
    private val retrofitCallReqServiceFactory: RetrofitServiceFactory<CallRequestApi>

    init {
        //creating token service factory
        retrofitServiceFactory = RetrofitServiceFactory(restParameters, AuthorizationApi::class.java, TrafficRecorder.SOURCE_SERVICE_AUTH, trafficRecorder)
        // TokenStore below needs this authorization service, so it must be created before the
        // store.
        lwpService = retrofitServiceFactory.create()

        user = restParameters.user
        tokenStore = TokenStore(lwpService, user)

        // Traffic from this factory is recorded under SOURCE_SERVICE_CALL_REQ, which keeps it
        // apart from the authorization traffic recorded above.
        retrofitCallReqServiceFactory = RetrofitServiceFactory(restParameters, CallRequestApi::class.java, TrafficRecorder.SOURCE_SERVICE_CALL_REQ, trafficRecorder)
        callReqService = retrofitCallReqServiceFactory.create()
    }
    override fun createCallRequest(request: CallRequest): Observable<CallRequest> {
        return tokenStore.tokenSender(Function {
            return@Function callReqService?.createCallRequest(it, request)
        })
    }

    override fun closeCallRequest(callReqId: Int): Observable<MeaninglessStatusResponse> {
        return tokenStore.tokenSender(Function {
            return@Function callReqService?.closeCallRequest(it, callReqId)
        })
    }

    override fun updateCallRequestPriority(callReqId: Int, request: CallRequest): Observable<MeaninglessStatusResponse> {
        return tokenStore.tokenSender(Function {
            // content!! throws a NullPointerException if the request has no content. Only the
            // content is sent, not the whole request.
            return@Function callReqService?.updateCallRequestPriority(it, callReqId, request.content!!)
        })
    }

    override fun getCallRequestsFiltered(filters: String): Observable<CallRequestList> {
        return tokenStore.tokenSender(Function {
            return@Function callReqService?.getCallRequestsFiltered(it, filters)
        })
    }

}
