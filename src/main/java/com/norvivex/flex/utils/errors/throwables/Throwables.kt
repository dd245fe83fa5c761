package com.norvivex.flex.utils.errors.throwables

import com.norvivex.flex.utils.errors.BaseBusinessThrowable

/** "No error": clears an error shown before. */
class NoException : BaseBusinessThrowable(null, null) {
    companion object {
        const val TYPE = "NoException"
    }
}

/** The server address does not parse as a URI. */
class ServerNameSyntaxException(cause: Throwable) : BaseBusinessThrowable(cause)

/** Any HTTP error without a kind of its own, or a rejected answer. */
class HttpBusinessException : BaseBusinessThrowable {
    constructor(cause: Throwable) : super(cause)
    constructor(message: String) : super(message, null)
}

/** HTTP 400: the server does not know this server id. */
class ServerIdException(cause: Throwable) : BaseBusinessThrowable(cause)

/** HTTP 404 or an unparsable answer: the server's API no longer matches the client. */
class ServerApiChangedException(cause: Throwable) : BaseBusinessThrowable(cause)

/** HTTP 410: the user is no lone worker on the server. */
class LoneWorkerNotFoundException(cause: Throwable) : BaseBusinessThrowable(cause)

/** HTTP 500. */
class InternalServerErrorException(cause: Throwable) : BaseBusinessThrowable(cause)

/** A TLS failure. */
class SSLException(cause: Throwable) : BaseBusinessThrowable(cause)

/** A timeout or a refused connection. */
class ConnectionLostException(cause: Throwable) : BaseBusinessThrowable(cause)

/** Anything else. */
class UnknownException(cause: Throwable) : BaseBusinessThrowable(cause)
