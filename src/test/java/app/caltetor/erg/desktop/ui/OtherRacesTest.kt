/*
 * Renders OtherRacesPane against a mock HTTP engine and checks three things: it lists only races
 * that no regatta holds, it labels a race's step, and it passes the clicked race to its callback.
 * The engine answers by request path. The race list holds r1 and r2 and the regatta list holds g1.
 * Every other path returns g1 holding r2, so r2 counts as taken.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.caltetor.core.auth.AuthSession
import app.caltetor.core.network.CaltetorApiConfig
import app.caltetor.core.network.ClientVersion
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.auth.MemoryStore
import app.caltetor.proto.v1.erg.RaceSummary
import app.caltetor.proto.v1.erg.RaceSummaryList
import app.caltetor.proto.v1.erg.Regatta
import app.caltetor.proto.v1.erg.RegattaList
import app.caltetor.proto.v1.erg.RegattaRace
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class OtherRacesTest {
    @Test
    fun `lists the races of no regatta and opens one`() = runComposeUiTest {
        // The else branch answers any path other than the two lists, so any regatta detail request
        // gets a g1 that already contains r2.
        val engine = MockEngine { request ->
            val body = when (request.url.encodedPath) {
                "/api/v1/erg/races" -> RaceSummaryList(listOf(
                    RaceSummary("r1", "Sprint", step = "ready"),
                    RaceSummary("r2", "Relay"),
                )).encode()
                "/api/v1/erg/regattas" -> RegattaList(listOf(Regatta("g1"))).encode()
                else -> Regatta("g1", races = listOf(RegattaRace("r2"))).encode()
            }
            // Every answer is a 200 with no headers; only the body varies by path.
            respond(body, HttpStatusCode.OK, headersOf())
        }
        // The client runs on the mock engine, so the configured host and port are never contacted.
        val session = AuthSession(
            CaltetorApiConfig("http://127.0.0.1:9", engine),
            MemoryStore(),
            "erg_desktop",
            ClientVersion("1.1.0"),
        )
        // Set by the pane's callback; it stays null until a race is clicked.
        var opened: RaceSummary? = null
        setContent { OtherRacesPane(session, RegattaApi(session.authedClient)) { opened = it } }

        // Loading is asynchronous, so the test first waits for "Sprint" to appear, failing after
        // five seconds.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Sprint")).fetchSemanticsNodes().isNotEmpty() }
        // r2 belongs to g1, so "Relay" must be hidden even though the race list returns it.
        onNodeWithText("Relay").assertDoesNotExist()
        // r1's step "ready" is expected to show as the label "Ready".
        onNodeWithText("Ready").assertExists()
        onNodeWithText("Sprint").performClick()
        // The callback receives the clicked RaceSummary, whose id tells which race was opened.
        assertEquals("r1", opened?.id)
    }
}
