/*
 * Drives the race-control screen over a real socket to the test server: it restores a stored
 * session, waits for the screen to enable its first command, clicks it, checks that the broadcast
 * state reaches both the screen and the step callback, then removes the screen from composition
 * and waits for the server to see the socket close.
 */
package app.caltetor.core.racecontrol

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.caltetor.core.auth.AuthSession
import app.caltetor.core.network.CaltetorApiConfig
import app.caltetor.core.network.ClientVersion
import app.caltetor.core.realtime.PhoenixTestServer
import app.caltetor.erg.desktop.auth.MemoryStore
import app.caltetor.proto.v1.erg.RaceSummary
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** Race control as the commander, against [PhoenixTestServer]. */
@OptIn(ExperimentalTestApi::class)
class ErgRaceControlScreenTest {
    private val server = PhoenixTestServer()

    @AfterTest
    fun tearDown() = server.stop()

    @Test
    fun `a command moves the step on and reports it, and leaving closes the socket`() = runComposeUiTest {
        // "good" is the only token the test server accepts on the socket.
        val store = MemoryStore().apply { values += mapOf("access_token" to "good", "refresh_token" to "r") }
        val config = CaltetorApiConfig("http://127.0.0.1:${server.port}")
        val session = AuthSession(config, store, "erg_desktop", ClientVersion("1.1.0"))
        // The session must hold its tokens before the screen opens the socket.
        runBlocking { session.repository.restore() }
        val steps = mutableListOf<String>()
        // Flipping this later drops the screen from composition, which should close its socket.
        var shown by mutableStateOf(true)
        setContent {
            // Starts at the same step the server sends on join.
            val race = RaceSummary("r1", "Sprint", step = "entries_open")
            if (shown) ErgRaceControlScreen(session, race, {}, { steps += it }, {}, {})
        }

        // Clicking before the button is enabled would send nothing.
        waitUntil(timeoutMillis = 5_000) {
            onAllNodes(hasText("Warm up") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // The server's "command" handler replies ok, then broadcasts a state whose step is the
        // command sent.
        onNodeWithText("Warm up").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Warm-up")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Prepare").assertExists()
        // The callback sees the initial step first, then the broadcast one.
        assertEquals(listOf("entries_open", "warm_up"), steps)

        shown = false
        // The server counts a close once its incoming-frame loop ends.
        waitUntil(timeoutMillis = 5_000) { server.closes == 1 }
    }
}
