package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState
import app.caltetor.core.auth.AuthSession

/** Exchange the browser sign-in code and verifier for a session. */
internal class ExchangeAppCode(
    private val session: AuthSession,
    private val browser: MutableState<BrowserStep?>,
) {
    suspend operator fun invoke(code: String, verifier: String) {
        // Set before the suspending call so the exchanging step shows while it runs; a throwing
        // login leaves it unchanged.
        browser.value = BrowserStep.Exchanging
        session.repository.loginWithAppCode(code, verifier)
    }
}
