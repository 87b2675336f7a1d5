package app.caltetor.core.network

import app.caltetor.proto.v1.ApiError

/** A failed call to the caltetor server, as the client reports it. */
sealed class ApiException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** No answer: the server could not be reached. */
    class Network(cause: Throwable) : ApiException("network: ${cause.message}", cause)

    /** A non-2xx answer; [error] is the error body when it carried one. */
    class Http(val status: Int, val error: ApiError?) : ApiException("HTTP $status ${error?.code.orEmpty()}".trim())

    /** The session is missing or was refused. */
    class Unauthorized : ApiException("unauthorized")

    /** The server no longer takes this client version (426 `app_outdated`). */
    class AppOutdated : ApiException("app outdated")
}
