/*
 * Keeps an access token in a BehaviorSubject that starts empty and fetches a fresh one on
 * construction. tokenSender waits for the first non-empty token, passes it as a "Bearer <token>"
 * string to the caller's mapper, and turns a NullPointerException into empty completion. It
 * retries up to two times after a 401 (which first triggers a refresh) or a socket timeout. stop
 * clears the token, so later senders wait until a refresh publishes a new one.
 */
package com.norvivex.connectiongateway.retrofit.tokens

import android.text.TextUtils
import android.util.Log

import com.norvivex.connectiongateway.retrofit.AuthorizationApi
import com.norvivex.connectiongateway.retrofit.beans.BaseRestUser
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.RxTracer

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import io.reactivex.subjects.BehaviorSubject

import java.net.SocketTimeoutException

import retrofit2.HttpException

class TokenStore(
    private val lwpService: AuthorizationApi?,
    private val user: BaseRestUser
) : LifeCycle(), ITokenStore {
    /**
     * An empty string means no usable token; tokenSender filters it out, so subscribers wait until
     * a real token arrives.
     */
    private val tokenSubject: BehaviorSubject<String> =
        BehaviorSubject.createDefault("")

    init {
        refreshToken()
    }

    override fun stop() {
        Log.d(TAG, "=>stop")
        super.stop()
        tokenSubject.onNext("")
    }

    /**
     * take(1) binds each subscription to one token; a retry resubscribes to the subject and so
     * picks up whatever token is current after the refresh.
     */
    override fun <R> tokenSender(mapper: Function<String, out ObservableSource<R>>): Observable<R> =
        tokenSubject
            .filter { !TextUtils.isEmpty(it) }
            .map { String.format("%s %s", "Bearer", it) }
            .take(1)
            .compose(RxTracer.log(TAG, "tokenSender"))
            .switchMap(mapper)
            .onErrorResumeNext(Function<Throwable, ObservableSource<out R>> { throwable -> filterNullPointerException<R>(throwable) })
            .retry(2) { throwable -> refreshCondition(throwable) } //Try 2 times more after refresh token check call


    private fun <R> filterNullPointerException(throwable: Throwable): ObservableSource<out R> {
        if (throwable is NullPointerException) {
            throwable.printStackTrace()
            return Observable.empty()
        }
        return Observable.error(throwable)
    }

    private fun refreshToken() {
        Log.d(TAG, "refreshToken() :")
        // Clearing first means a retried sender waits for the new token instead of replaying the
        // rejected one.
        tokenSubject.onNext("")
        lwpService?.let {
            val disposer = it.getToken(user)
                .map { t -> t.token ?: "" }
                .retry(2)
                // On failure switch to a source that never emits nor terminates
                .onErrorResumeNext(ObservableSource<String> { })
                .subscribe { token -> tokenSubject.onNext(token) }
            this.disposer = disposer
        }
    }

    /**
     * A 401 refreshes and retries, a timeout retries with the same token, and any other error
     * stops the retries.
     */
    private fun refreshCondition(throwable: Throwable): Boolean {
        if (throwable is HttpException) {
            if (throwable.code() == 401) { //Unauthorized
                refreshToken()
                return true
            }
        } else if (throwable is SocketTimeoutException) {
            return true
        }
        return false
    }

    companion object {
        private val TAG = TokenStore::class.java.simpleName
    }
}
