package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState
import app.caltetor.core.auth.AuthSession
import app.caltetor.erg.desktop.auth.BrowserSignIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Start the browser sign-in. */
private class StartBrowserAction(
    private val scope: CoroutineScope,
    private val browserJob: MutableState<Job?>,
    private val error: MutableState<String?>,
    private val signIn: BrowserSignIn,
    private val browser: MutableState<BrowserStep>,
    private val session: AuthSession,
) : () -> Unit {
    /**
     * Being a () -> Unit lets this object be passed wherever a plain callback is expected; each
     * call starts a new browser sign-in through the shared states.
     */
    override operator fun invoke() = scope.startBrowser(browserJob, error, signIn, browser, session)
}
