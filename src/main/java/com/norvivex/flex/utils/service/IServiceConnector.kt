package com.norvivex.flex.utils.service

import io.reactivex.Maybe

/**
 * A binding to a local bound service: service yields it once bound, complete() unbinds.
 */
interface IServiceConnector<T> {

    val service: Maybe<T>

    fun complete()
}
