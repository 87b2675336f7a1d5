package app.caltetor.erg.desktop.api

import app.caltetor.core.network.ApiException

/**
 * Desktop-facing API failures. A closed type the screens can branch on
 * instead of re-parsing wire codes.
 */
sealed class RegattaApiException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The server couldn't be reached. */
    class Offline(cause: Throwable) : RegattaApiException("offline", cause)

    /** The server answered with `race_started`. */
    class RaceStarted : RegattaApiException("race started")

    /** The server answered with `invalid_race_type`. */
    class InvalidRaceType : RegattaApiException("invalid race type")

    /** Validation failed. [fieldErrors] maps field → message; [serverMessage] is the
     *  overall message from the server. */
    class ValidationFailed(
        val fieldErrors: Map<String, String>,
        val serverMessage: String,
    ) : RegattaApiException("validation failed")

    /** The server answered with `not_found`, or a bare 404. */
    class NotFound : RegattaApiException("not found")

    /** The server answered with `bad_request`. */
    class BadRequest : RegattaApiException("bad request")

    /** Any other HTTP failure: an unknown code or no code at all. */
    class Failed(val status: Int, val code: String, val serverMessage: String) :
        RegattaApiException("HTTP $status $code")

    /**
     * map returns Exception rather than RegattaApiException because an ApiException that is
     * neither Network nor Http comes back as itself, so callers still need a fallback branch.
     */
    companion object {
        /**
         * Folds an [ApiException] from the client into a [RegattaApiException]. [ApiException.Network]
         * becomes [Offline]; an HTTP error body becomes the variant its `code` names; any other
         * HTTP error is [NotFound] for a 404 or [Failed] with the status and message.
         */
        fun map(e: ApiException): Exception = when (e) {
            is ApiException.Network -> Offline(e.cause ?: e)
            is ApiException.Http -> {
                // Held in a local so the branches below read one value. A non-null code implies a
                // body, which the named-code branches read from.
                val body = e.error
                // For validation_failed, associate keeps the last message when a field appears
                // more than once.
                when (body?.code) {
                    "race_started" -> RaceStarted()
                    "invalid_race_type" -> InvalidRaceType()
                    "validation_failed" -> ValidationFailed(
                        body.field_errors.associate { it.field_ to it.message },
                        body.message,
                    )
                    "not_found" -> NotFound()
                    "bad_request" -> BadRequest()
                    // Without a body there is no code or message, so Failed carries empty strings
                    // for both.
                    null -> {
                        // No error body: a bare 404 is NotFound, anything else a status-coded Failed.
                        if (e.status == 404) NotFound() else Failed(e.status, "", "")
                    }
                    else -> Failed(e.status, body.code, body.message)
                }
            }
            else -> e // Other client failures are passed through unchanged
        }
    }
}
