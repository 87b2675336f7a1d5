/*
 * Lists the four outcomes a browser sign-in can reach, and only a failure carries an error text.
 */
package app.caltetor.erg.desktop.auth

/** How one browser sign-in ended. */
internal sealed interface BrowserSignInResult {
    data object SignedIn : BrowserSignInResult
    data object Denied : BrowserSignInResult
    data object TimedOut : BrowserSignInResult
    data class Failed(val error: String) : BrowserSignInResult
}
