/*
 * Runs the desktop sign-in flows against FakeAuthServer: password sign-in and the message shown
 * for each failure, browser sign-in through the loopback callback, restoring and forgetting a
 * stored session, and the single refresh after a 401. Each test builds its own server and session,
 * so token numbering starts at one.
 */
package app.caltetor.erg.desktop.auth

import androidx.compose.runtime.mutableStateOf
import app.caltetor.core.auth.AuthState
import app.caltetor.erg.desktop.KeyringSecureStore
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.login_failed
import app.caltetor.erg.desktop.resources.login_invalid
import app.caltetor.erg.desktop.resources.login_offline
import app.caltetor.erg.desktop.ui.BrowserStep
import app.caltetor.erg.desktop.ui.initSession
import app.caltetor.erg.desktop.ui.logOut
import app.caltetor.erg.desktop.ui.signInWithPassword
import app.caltetor.erg.desktop.ui.startBrowser
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class AccountsTest {
    /**
     * Runs a password sign-in on a fresh session and returns the error line it set, or null.
     */
    private suspend fun passwordSignIn(server: FakeAuthServer, password: String): String? {
        val session = server.session()
        val error = mutableStateOf<String?>(null)
        signInWithPassword(session, "ann@example.com", password, mutableStateOf(false), error)
        return error.value
    }

    @Test
    fun `password sign-in signs in, or shows the line for a wrong password, an HTTP failure, offline`() = runBlocking {
        val server = FakeAuthServer()
        val session = server.session()
        // Only the password "right" gets tokens from the fake server.
        signInWithPassword(session, "ann@example.com", "right", mutableStateOf(false), mutableStateOf(null))
        assertEquals(AuthState.LoggedIn("u1", "ann@example.com"), session.repository.state.value)

        // A wrong password gets a 401, shown as the invalid-login line.
        assertEquals(getString(Res.string.login_invalid), passwordSignIn(FakeAuthServer(), "wrong"))
        // A fixed status makes the server answer every request with it, so the failure line
        // carries 503.
        val failing = FakeAuthServer(HttpStatusCode.ServiceUnavailable)
        assertEquals(getString(Res.string.login_failed, 503), passwordSignIn(failing, "right"))
        val offline = FakeAuthServer()
            .apply { engine.config.requestHandlers[0] = { throw java.io.IOException("down") } }
        assertEquals(getString(Res.string.login_offline), passwordSignIn(offline, "right"))
    }

    @Test
    fun `browser sign-in follows the URL back to the loopback listener and exchanges the code`() = runBlocking<Unit> {
        val server = FakeAuthServer()
        val session = server.session()
        val signIn = BrowserSignIn("http://127.0.0.1:9", "erg_desktop", openBrowser = { uri ->
            val query = LoopbackListener.parseQuery(uri.rawQuery)
            server.challenge = query.getValue("code_challenge")
            val callback = "http://127.0.0.1:${query["port"]}/callback?code=one-time&state=${query["state"]}"
            HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI(callback)).build(), HttpResponse.BodyHandlers.ofString())
            true
        })
        // Starts non-null so the test shows that success clears it.
        val error = mutableStateOf<String?>("old")
        val job = mutableStateOf<Job?>(null)
        // coroutineScope returns only after the sign-in job it launches finishes.
        coroutineScope { startBrowser(job, error, signIn, mutableStateOf<BrowserStep?>(null), session) }
        assertNull(error.value)
        assertIs<AuthState.LoggedIn>(session.repository.state.value)
    }

    @Test
    fun `a stored session is restored at start and sign-out forgets it`() = runBlocking {
        val dir = Files.createTempDirectory("session")
        // The keyring always fails, so the session tokens are written to a file in dir.
        val store = KeyringSecureStore(dir, openKeyring = { error("no keyring here") }, log = {})
        FakeAuthServer().session(store).repository.login("ann@example.com", "right")

        val server = FakeAuthServer()
        // A new store over the same directory and a new server show the session comes from the
        // file alone.
        val session = server.session(KeyringSecureStore(dir, openKeyring = { error("no keyring here") }, log = {}))
        initSession(session)
        assertEquals(AuthState.LoggedIn("u1", "ann@example.com"), session.repository.state.value)
        logOut(session)
        assertEquals(AuthState.LoggedOut, session.repository.state.value)
        // Sign-out must also remove the stored access token.
        assertNull(session.store.get("access_token"))
    }

    @Test
    fun `a 401 refreshes once and retries, a refused refresh signs out`() = runBlocking {
        val server = FakeAuthServer()
        val session = server.session()
        session.repository.login("ann@example.com", "right")
        // The issued token access1 is now refused with a 401.
        server.validAccess = "expired"
        assertEquals(HttpStatusCode.OK, session.authedClient.get("api/v1/erg/regattas").status)
        // The first seen entry, the login, is skipped; the 401 triggers one refresh with refresh1,
        // which issues access2, and the request is retried with it.
        assertEquals(
            listOf(
                "/api/v1/erg/regattas Bearer access1",
                "/api/v1/auth/refresh",
                "/api/v1/erg/regattas Bearer access2",
            ),
            server.seen.drop(1),
        )

        server.validAccess = "expired"
        // The stored refresh token is now refresh2 but the server accepts only refresh9, so the
        // refresh is refused and the session signs out.
        server.issued = 9
        session.authedClient.get("api/v1/erg/regattas")
        assertEquals(AuthState.LoggedOut, session.repository.state.value)
    }
}
