package app.caltetor.erg.desktop.auth

import java.net.URI
import java.net.URLEncoder
import java.security.SecureRandom
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.awt.Desktop

/**
 * One browser sign-in attempt: opens a loopback listener, hands the sign-in URL to the
 * browser, waits for the callback and passes the returned code on together with the
 * verifier that its challenge was derived from.
 *
 * The listener is opened before the browser is asked to open the URL.
 *
 * [openBrowser] opens the sign-in URL; [timeout] bounds the wait for the callback.
 */
internal class BrowserSignIn(
    private val baseUrl: String,
    private val client: String,
    private val openBrowser: (URI) -> Boolean = ::openSystemBrowser,
    private val timeout: Duration = DEFAULT_TIMEOUT,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * Runs one attempt to its end. [onWaiting] receives the sign-in URL and whether a
     * browser was opened for it. [exchange] is handed the code and the verifier.
     */
    suspend fun run(
        pages: CallbackPages,
        onWaiting: (signInUrl: String, browserOpened: Boolean) -> Unit,
        exchange: suspend (code: String, verifier: String) -> Unit,
    ): BrowserSignInResult {
        val pkce = Pkce.create(random)
        val state = Pkce.randomToken(random)

        // The listener is open before the browser gets the URL, so a fast callback still finds it.
        // `use` closes it on every path, including timeout, before the result is mapped.
        val callback = withContext(Dispatchers.IO) { LoopbackListener.open(state, pages) }.use { listener ->
            val signInUrl = signInUrl(listener.port, state, pkce.challenge)
            val opened = withContext(Dispatchers.IO) {
                // A launcher that throws counts as not opened, and onWaiting still receives the
                // URL.
                runCatching { openBrowser(URI(signInUrl)) }.getOrDefault(false)
            }
            onWaiting(signInUrl, opened)
            // The timeout starts after the browser call returns, and expiry yields null.
            withTimeoutOrNull(timeout) { listener.await() }
        }

        return when (callback) {
            null -> BrowserSignInResult.TimedOut
            Callback.Denied -> BrowserSignInResult.Denied
            is Callback.Failed -> BrowserSignInResult.Failed(callback.error)
            is Callback.Code -> {
                // SignedIn is returned only after exchange completes; if exchange throws, the
                // exception leaves run.
                exchange(callback.code, pkce.verifier)
                BrowserSignInResult.SignedIn
            }
        }
    }

    /**
     * The sign-in address for a listener on [port], with the query parameters
     * `client`, `port`, `state` and `code_challenge`.
     */
    fun signInUrl(port: Int, state: String, challenge: String): String {
        val base = baseUrl.trimEnd('/')
        val query = listOf(
            "client" to client,
            "port" to port.toString(),
            "state" to state,
            "code_challenge" to challenge,
        ).joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, Charsets.UTF_8)}" }
        return "$base/app-sign-in?$query"
    }

    companion object {
        val DEFAULT_TIMEOUT = 5.minutes
    }
}

/**
 * Open the user's default browser at [uri]. Tries AWT `Desktop.browse`
 * first, then falls back to the OS's own open command (`xdg-open` /
 * `open` / `rundll32`).
 *
 * Returns false if neither worked.
 */
internal fun openSystemBrowser(uri: URI): Boolean {
    val awt = runCatching {
        Desktop.isDesktopSupported() &&
            Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
    }.getOrDefault(false)
    if (awt) {
        // browse can still throw after BROWSE is reported supported; that falls through to the OS
        // command.
        val opened = runCatching { Desktop.getDesktop().browse(uri) }
        if (opened.isSuccess) return true
    }
    val os = (System.getProperty("os.name") ?: "").lowercase()
    val cmd = when {
        os.startsWith("mac") -> listOf("open", uri.toString())
        os.startsWith("windows") -> listOf("rundll32", "url.dll,FileProtocolHandler", uri.toString())
        else -> listOf("xdg-open", uri.toString())
    }
    // Success means only that the process started; its exit code is never checked.
    val fallback = runCatching { ProcessBuilder(cmd).inheritIO().start() }
    return fallback.isSuccess
}
