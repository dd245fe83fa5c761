/*
 * Models a loading, success or error result; only Success guarantees data, while the others may
 * carry earlier data.
 */
package com.norvivex.flex.features.history_list.repository

sealed class ResultState<out T> {
    data class Loading<T>(val data: T?) : ResultState<T>()
    data class Success<T>(val data: T) : ResultState<T>()
    data class Error<T>(val throwable: Throwable, val lastData: T?) : ResultState<T>()
}
