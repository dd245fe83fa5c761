/*
 * Maps low-level throwables from networking, parsing and HTTP into the app's business error types,
 * and decides whether a failed call should be retried. convertToBusiness picks a business type by
 * the throwable's class, and for HTTP errors by status code. reconnect turns the same kinds of
 * failure into an Observable whose emission, or lack of one, can drive a retry. The
 * ThrowableConverter object exposes these as static methods for Java callers.
 */
package com.norvivex.flex.utils.errors

import com.google.gson.JsonSyntaxException
import com.norvivex.flex.utils.errors.throwables.ConnectionLostException
import com.norvivex.flex.utils.errors.throwables.HttpBusinessException
import com.norvivex.flex.utils.errors.throwables.InternalServerErrorException
import com.norvivex.flex.utils.errors.throwables.LoneWorkerNotFoundException
import com.norvivex.flex.utils.errors.throwables.NoException
import com.norvivex.flex.utils.errors.throwables.ServerApiChangedException
import com.norvivex.flex.utils.errors.throwables.ServerIdException
import com.norvivex.flex.utils.errors.throwables.ServerNameSyntaxException
import com.norvivex.flex.utils.errors.throwables.UnknownException
import io.reactivex.Observable
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URISyntaxException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import retrofit2.HttpException

/**
 * A single shared instance, returned by both noException functions, so every caller gets the same
 * object.
 */
val noException = NoException()

fun noException(): NoException = noException

fun Throwable.convertToBusiness(): BaseBusinessThrowable =
    when (this) {
        is URISyntaxException ->
            ServerNameSyntaxException(this)
        is HttpException ->
            when (this.code()) {
                // Status codes other than 400, 404, 410 and 500 fall to the generic HTTP type; for
                // example 503 becomes HttpBusinessException.
                400 -> ServerIdException(this)
                404 -> ServerApiChangedException(this)
                410 -> LoneWorkerNotFoundException(this)
                500 -> InternalServerErrorException(this)
                else -> HttpBusinessException(this)
            }
        is JsonSyntaxException ->
            ServerApiChangedException(this)
        is SSLException ->
            com.norvivex.flex.utils.errors.throwables.SSLException(this)
        is SocketTimeoutException ->
            ConnectionLostException(this)
        is ConnectException ->
            ConnectionLostException(this)
        else ->
            UnknownException(this)
    }

/**
 * A timeout yields one value after three seconds, SSL and connect failures one value at once, and
 * any other throwable an empty stream that completes without emitting.
 */
fun Throwable.reconnect(): Observable<Long> =
    when (this) {
        is SocketTimeoutException -> Observable
            .timer(3, TimeUnit.SECONDS)
        is SSLException -> Observable
            .just(0L)
        is ConnectException -> Observable
            .just(0L)
        else -> Observable.empty()
    }

/**
 * The converter as Java and Kotlin callers name it: ThrowableConverter.convertToBusiness(e).
 */
object ThrowableConverter {
    @JvmStatic
    fun convertToBusiness(throwable: Throwable): BaseBusinessThrowable = throwable.convertToBusiness()

    @JvmStatic
    fun noException(): NoException = noException
}
