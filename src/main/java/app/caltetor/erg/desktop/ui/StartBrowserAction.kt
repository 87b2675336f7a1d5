/*
 * A browser sign-in is driven from a coroutine, and its progress and outcome are published through
 * three shared MutableState values. StartBrowserAction only adapts startBrowser to a no-argument
 * function, so it can serve as a click handler. startBrowser cancels any earlier job, launches a
 * new one and hands BrowserSignIn.run the localized callback pages, a listener that sets the
 * Waiting step and an ExchangeAppCode that sets Exchanging and then logs in. The result or
 * exception becomes the error line, and the browser step is reset to null when the job ends.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState
import app.caltetor.core.auth.AuthSession
import app.caltetor.core.network.ApiException
import app.caltetor.erg.desktop.auth.BrowserSignIn
import app.caltetor.erg.desktop.auth.BrowserSignInResult
import app.caltetor.erg.desktop.auth.CallbackPages
import app.caltetor.erg.desktop.auth.Page
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.callback_denied_text
import app.caltetor.erg.desktop.resources.callback_denied_title
import app.caltetor.erg.desktop.resources.callback_failed_text
import app.caltetor.erg.desktop.resources.callback_failed_title
import app.caltetor.erg.desktop.resources.callback_foreign_text
import app.caltetor.erg.desktop.resources.callback_foreign_title
import app.caltetor.erg.desktop.resources.callback_signed_in_text
import app.caltetor.erg.desktop.resources.callback_signed_in_title
import app.caltetor.erg.desktop.resources.login_browser_denied
import app.caltetor.erg.desktop.resources.login_browser_failed
import app.caltetor.erg.desktop.resources.login_browser_refused
import app.caltetor.erg.desktop.resources.login_browser_timeout
import app.caltetor.erg.desktop.resources.login_failed
import app.caltetor.erg.desktop.resources.login_offline
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString

/** Start the browser sign-in. */
internal class StartBrowserAction(
    private val scope: CoroutineScope,
    private val browserJob: MutableState<Job?>,
    private val error: MutableState<String?>,
    private val signIn: BrowserSignIn,
    private val browser: MutableState<BrowserStep?>,
    private val session: AuthSession,
) : () -> Unit {
    override operator fun invoke() = scope.startBrowser(browserJob, error, signIn, browser, session)
}

// Cancels any running browser sign-in and starts a new one.
internal fun CoroutineScope.startBrowser(
    browserJob: MutableState<Job?>,
    error: MutableState<String?>,
    signIn: BrowserSignIn,
    browser: MutableState<BrowserStep?>,
    session: AuthSession,
) {
    // Cancelling the stored job before replacing it makes a second click restart the flow rather
    // than run two sign-ins side by side.
    browserJob.value?.cancel()
    error.value = null
    // The job is kept in browserJob so that the next call can cancel it.
    browserJob.value = launch {
        browser.value = BrowserStep.Opening
        try {
            val result = signIn.run(
                callbackPages(),
                { url, opened -> browser.value = BrowserStep.Waiting(url, opened) },
                ExchangeAppCode(session, browser)::invoke,
            )
            // SignedIn clears the error, and every other outcome maps to its own message.
            error.value = when (result) {
                BrowserSignInResult.SignedIn -> null
                BrowserSignInResult.Denied -> getString(Res.string.login_browser_denied)
                BrowserSignInResult.TimedOut -> getString(Res.string.login_browser_timeout)
                is BrowserSignInResult.Failed -> getString(Res.string.login_browser_failed)
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancel from a later call ends the job instead of being reported as
            // offline by the generic catch below.
            throw e
        } catch (e: ApiException.Unauthorized) {
            // Unauthorized here comes from the browser flow, so it uses the refused text instead
            // of the password-login text.
            error.value = getString(Res.string.login_browser_refused)
        } catch (e: ApiException.AppOutdated) {
            // The outdated screen takes over.
        } catch (e: ApiException.Http) {
            error.value = getString(Res.string.login_failed, e.status)
        } catch (e: Exception) {
            error.value = getString(Res.string.login_offline)
        } finally {
            // Clears the step on every exit, including cancellation, so the browser progress UI
            // closes.
            browser.value = null
        }
    }
}

/**
 * The pages shown in the browser once it returns to the app, resolved from the string
 * resources for the current language.
 */
internal suspend fun callbackPages(): CallbackPages {
    // A locale with an empty language code, such as the root locale, gives "en".
    val lang = Locale.getDefault().language.ifEmpty { "en" }
    return CallbackPages(
        lang,
        Page(getString(Res.string.callback_signed_in_title), getString(Res.string.callback_signed_in_text)),
        Page(getString(Res.string.callback_denied_title), getString(Res.string.callback_denied_text)),
        Page(getString(Res.string.callback_failed_title), getString(Res.string.callback_failed_text)),
        Page(getString(Res.string.callback_foreign_title), getString(Res.string.callback_foreign_text)),
    )
}
