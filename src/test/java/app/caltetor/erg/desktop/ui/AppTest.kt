/*
 * Composes the whole desktop app against a fake auth server. The updater's release source always
 * fails. The tests check the theme toggle and the blocking screen shown for HTTP 426.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.caltetor.erg.desktop.auth.FakeAuthServer
import app.caltetor.erg.desktop.update.RaceActivity
import app.caltetor.erg.desktop.update.ReleaseSource
import app.caltetor.erg.desktop.update.Updater
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.util.prefs.Preferences
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class AppTest {
    private val activity = RaceActivity()
    private val releases = object : ReleaseSource {
        override suspend fun fetch() = throw IOException("no releases here")
    }
    private val updater = Updater(releases, emptyList(), "1.1.0", null, activity, MainScope())

    @Test
    fun `the title bar switches to the light theme and the choice is remembered`() {
        // This is the real user preferences node, so the previous value is read first and restored
        // in finally.
        val prefs = Preferences.userRoot().node("app/caltetor/erg")
        val before = prefs.getBoolean("dark", true)
        // Starting dark makes the title bar offer Light theme.
        prefs.putBoolean("dark", true)
        try {
            val session = FakeAuthServer().session()
            runBlocking { session.repository.login("ann@example.com", "right") }
            runComposeUiTest {
                setContent { ErgDesktopApp(session, null, null, updater, activity, onQuit = {}) }
                onNodeWithText("Light theme").performClick()
                onNodeWithText("Dark theme").assertExists()
            }
            // After the click, the stored dark preference is false.
            assertFalse(prefs.getBoolean("dark", true))
        } finally {
            prefs.putBoolean("dark", before)
        }
    }

    @Test
    fun `a 426 puts up the blocking outdated screen, with sign-out only when signed in`() = runComposeUiTest {
        // The fake server is built with 426 Upgrade Required.
        val session = FakeAuthServer(HttpStatusCode.UpgradeRequired).session()
        val error = mutableStateOf<String?>(null)
        // The sign-in leaves no error message; the 426 is shown by the outdated screen instead.
        runBlocking { signInWithPassword(session, "ann@example.com", "right", mutableStateOf(false), error) }
        assertNull(error.value)
        setContent { ErgDesktopApp(session, null, null, updater, activity, onQuit = {}) }
        onNodeWithText("Update required").assertExists()
        onNodeWithText("Sign out").assertDoesNotExist()
    }
}
