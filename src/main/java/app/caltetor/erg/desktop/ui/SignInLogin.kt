/*
 * signInWithPassword builds a one-shot SignInLogin for each attempt and runs it at once, so no
 * login state outlives the call except the two caller-owned MutableState values. The caller's UI
 * reads loading as the busy flag and error as the message line, and this code is the only writer
 * of both during an attempt. The order is fixed: raise busy, clear the old error, call login,
 * translate any failure, then drop busy.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState
import app.caltetor.core.auth.AuthSession
import app.caltetor.core.network.ApiException
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.login_failed
import app.caltetor.erg.desktop.resources.login_invalid
import app.caltetor.erg.desktop.resources.login_offline
import org.jetbrains.compose.resources.getString

/** Sign in with email and password: toggle the busy flag around one login call and map
 *  known failures to the error line. */
private class SignInLogin(
    private val session: AuthSession,
    private val email: String,
    private val password: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        loading.value = true
        // Clearing first means a retry that succeeds leaves no message from the previous failure.
        error.value = null
        try {
            session.repository.login(email, password)
        } catch (e: ApiException.Unauthorized) {
            error.value = getString(Res.string.login_invalid)
        } catch (e: ApiException.AppOutdated) {
            // No error line for an outdated app.
        } catch (e: ApiException.Http) {
            // The HTTP status code is passed as the format argument of the login_failed string.
            error.value = getString(Res.string.login_failed, e.status)
        } catch (e: Exception) {
            // Any failure not matched above, such as a network error, is reported as offline.
            error.value = getString(Res.string.login_offline)
        } finally {
            // Runs on every path, including success and the silent outdated case, so the busy flag
            // never stays stuck on.
            loading.value = false
        }
    }
}

internal suspend fun signInWithPassword(
    session: AuthSession,
    email: String,
    password: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) = SignInLogin(session, email, password, loading, error)()
