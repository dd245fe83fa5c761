package com.norvivex.connectiongateway.retrofit.tokens

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * Runs requests with the current "Bearer" token: mapper gets the Authorization value.
 */
interface ITokenStore {
    fun <R> tokenSender(mapper: Function<String, out ObservableSource<R>>): Observable<R>
}
