/*
 * Tests RegattaPane against a MockEngine that routes by method. DELETE is refused with a
 * race_started conflict, PUT records the decoded RegattaInput and echoes the regatta, and any
 * other request counts as a read and returns the regatta. The test checks that the schedule shows
 * and a race opens through the callback. It also checks that the public switch sends one update
 * and fires the change callback, and that a refused delete reloads and explains why.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.caltetor.core.design.CaltetorTheme
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.cache.RegattaStore
import app.caltetor.proto.v1.ApiError
import app.caltetor.proto.v1.erg.Regatta
import app.caltetor.proto.v1.erg.RegattaInput
import app.caltetor.proto.v1.erg.RegattaRace
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class RegattaPaneTest {
    /**
     * A public regatta with one distance race; the positional true is the flag the switch turns
     * off.
     */
    private val regatta = Regatta(
        "g1", "Winter Erg Sprint", "2027-01-16", "Riverside Boathouse", true,
        listOf(RegattaRace(
            id = "r1", name = "Open 2000 m", race_type = "individual", duration_type = "distance",
            duration_value = 2000, entries = 3, step = "entries_open",
        )),
    )

    @Test
    fun `the pane shows the schedule, toggles public, and a refused delete says why and reloads`() = runComposeUiTest {
        // Counts requests that are neither PUT nor DELETE, so a reload after the delete shows as a
        // rise.
        var reads = 0
        val updates = mutableListOf<RegattaInput>()
        val api = RegattaApi(HttpClient(MockEngine { request ->
            when (request.method) {
                HttpMethod.Delete -> respond(ApiError("race_started", "started").encode(), HttpStatusCode.Conflict)
                HttpMethod.Put -> {
                    updates += RegattaInput.ADAPTER.decode((request.body as OutgoingContent.ByteArrayContent).bytes())
                    respond(regatta.encode(), HttpStatusCode.OK)
                }
                else -> respond(regatta.encode(), HttpStatusCode.OK).also { reads++ }
            }
        }) {
            expectSuccess = false
            defaultRequest { url("http://127.0.0.1/") }
        })
        var opened: String? = null
        // Incremented by the pane's change callback; the wait below expects exactly one call after
        // the toggle.
        var changed = 0
        setContent {
            CaltetorTheme(dark = false) {
                RegattaPane(RegattaStore(api, null, { null }), "g1", { changed++ }, {}, { opened = it }, {}, {})
            }
        }
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Open 2000 m")).fetchSemanticsNodes().isNotEmpty() }
        // The distance appears separately as "2000 m", apart from the race name.
        onNodeWithText("2000 m").assertExists()
        onNodeWithText("Open 2000 m").performClick()
        assertEquals("r1", opened)

        // onNode requires a single match, so the public switch must be the only toggleable node.
        onNode(isToggleable()).performClick()
        waitUntil(timeoutMillis = 5_000) { changed == 1 }
        // single() also proves the toggle sent exactly one PUT; the input has an empty fourth
        // field and public set to false.
        assertEquals(
            RegattaInput("Winter Erg Sprint", "2027-01-16", "Riverside Boathouse", "", false),
            updates.single(),
        )

        // Sampled here so the wait below counts only reads caused by the delete.
        val readsBefore = reads
        onNodeWithText("Delete regatta").performClick()
        onNodeWithText("Delete Winter Erg Sprint?").assertExists()
        // The confirm button shares its label with the opening button and is the last such node.
        onAllNodes(hasText("Delete regatta")).onLast().performClick()
        // After the 409, the pane loads the regatta again.
        waitUntil(timeoutMillis = 5_000) { reads > readsBefore }
        // The race_started code is shown as this sentence.
        onNodeWithText("The race has already started, so this can no longer be changed.").assertExists()
    }
}
