package app.caltetor.erg.desktop.auth

/** The loopback callback, resolved. */
internal sealed interface Callback {
    /** Success, carrying the authorization code. */
    data class Code(val code: String) : Callback

    /** The account chose not to sign in. */
    data object Denied : Callback

    /** Anything else went wrong. */
    data class Failed(val error: String) : Callback
}
