package com.norvivex.flex.utils.errors

/**
 * An error as the screens report it: type is the simple class name ("ConnectionLostException",
 * "NoException", ...), which the views' onError maps to a title and a description.
 */
abstract class BaseBusinessThrowable(message: String?, cause: Throwable?) : RuntimeException(message, cause) {

    constructor(cause: Throwable) : this(cause.message, cause)

    val type: String
        get() = javaClass.simpleName
}
