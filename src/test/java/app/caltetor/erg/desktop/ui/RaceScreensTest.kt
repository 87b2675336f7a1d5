/*
 * Compose UI and coroutine tests for the race screens, driven by MockApi. Its handler gets each
 * call as "METHOD /path" plus the request body and returns a reply, and it records the calls in
 * order. The tests cover creating a race in RacePane, sorting entries and importing pasted guests
 * in EntriesPanel, creating and revoking display links, and downloading result sheets. Any call a
 * handler does not list hits error(call) and fails the test.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.caltetor.erg.desktop.cache.RegattaStore
import app.caltetor.proto.v1.ApiError
import app.caltetor.proto.v1.erg.DisplayLink
import app.caltetor.proto.v1.erg.DisplayLinkList
import app.caltetor.proto.v1.erg.Entry
import app.caltetor.proto.v1.erg.EntryList
import app.caltetor.proto.v1.erg.GuestImportResult
import app.caltetor.proto.v1.erg.RaceInput
import app.caltetor.proto.v1.erg.Regatta
import app.caltetor.proto.v1.erg.RegattaRace
import io.ktor.http.HttpStatusCode.Companion.NotFound
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class RaceScreensTest {
    /**
     * A fully editable individual distance race, used as a base reply and as the race the panels
     * show.
     */
    private val race = RegattaRace(
        id = "r1",
        name = "Open 2000 m",
        race_type = "individual",
        duration_type = "distance",
        duration_value = 2000,
        editable = "all",
    )

    /**
     * Polls the semantics tree until some node shows the text, failing after five seconds.
     */
    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `a new race is checked, then created and opened`() = runComposeUiTest {
        // The create reply takes its name from the posted RaceInput and assigns the new id r9.
        val mock = MockApi { call, body ->
            when (call) {
                "GET /regattas/g1" -> ok(Regatta(id = "g1"))
                "POST /regattas/g1/races" ->
                    ok(race.copy(id = "r9", name = RaceInput.ADAPTER.decode(body).name))
                else -> error(call)
            }
        }
        // Filled by RacePane's open callback with the id of the race to open.
        var opened = ""
        setContent {
            RacePane(RegattaStore(mock.api, null, { null }), "g1", "", {}, { opened = it }, {}, {})
        }
        // Saving with no name must show Required.
        onNodeWithText("Save").performClick()
        onNodeWithText("Required").assertExists()
        // The name field is the text input whose label reads Name.
        onNode(hasSetTextAction() and hasText("Name")).performTextInput("Sprint")
        onNodeWithText("Save").performClick()
        waitUntil(timeoutMillis = 5_000) { opened.isNotEmpty() }
        // The id comes from the create reply, not from the form.
        assertEquals("r9", opened)
    }

    @Test
    fun `entries are sorted and pasted guests import with an error line, then a count`() = runComposeUiTest {
        // Counts import POSTs, so the first gets an error line and every later one a success
        // count.
        var imports = 0
        // The reserve entry comes first in the server list, yet the panel must place the entered
        // one above it.
        val entries = listOf(
            Entry("e1", 1, "Rita Reserve", status = EntryStatus.RESERVE),
            Entry("e2", 2, "Anna Stroke", status = "entered"),
        )
        val mock = MockApi { call, _ ->
            when (call) {
                "GET /races/r1/entries" -> ok(EntryList(entries))
                "POST /races/r1/entries/import" ->
                    ok(if (imports++ == 0) GuestImportResult(error_line = 2) else GuestImportResult(imported = 2))
                else -> error(call)
            }
        }
        setContent { EntriesPanel(RegattaStore(mock.api, null, { null }), race) {} }
        waitFor("Anna Stroke")
        // Comparing top bounds checks the on-screen order, not just that both entries are present.
        assertTrue(
            onNodeWithText("Anna Stroke").getBoundsInRoot().top <
                onNodeWithText("Rita Reserve").getBoundsInRoot().top,
        )
        onNodeWithText("Import guests").performClick()
        // The mock ignores the body, so the error line comes from the first reply, not from
        // parsing this text.
        onNode(hasSetTextAction()).performTextInput("Jane Doe\n,")
        onNodeWithText("Import").performClick()
        waitFor("Line 2 could not be read.")
        // The same text is imported again; this time the mock reports two guests imported.
        onNodeWithText("Import").performClick()
        waitFor("2 guests imported.")
    }

    @Test
    fun `a link is shown once when created, revoked or already gone after confirming`() = runComposeUiTest {
        // A link that the server has already removed; deleting it answers 404.
        val gone = DisplayLink("l0", "http://127.0.0.1/display/old", "2027-01-10T10:00:00Z")
        val link = DisplayLink("l1", "http://127.0.0.1/display/abc", "2027-01-16T10:00:00Z")
        // The server's current list; each handler updates it so later GETs reflect the change.
        var links = listOf(gone)
        val mock = MockApi { call, _ ->
            when (call) {
                "GET /races/r1/display-links" -> ok(DisplayLinkList(links))
                "POST /races/r1/display-links" -> ok(link).also { links = links + link }
                "DELETE /display-links/l1" -> ok(DisplayLinkList()).also { links = links - link }
                "DELETE /display-links/l0" -> MockApi.Reply(ApiError("not_found", "gone").encode(), NotFound)
                    .also { links = emptyList() }
                else -> error(call)
            }
        }
        setContent { RaceDisplayLinks(mock.api, "r1") }
        // Waiting for the first list ensures the existing link's Revoke button is present.
        waitFor("Revoke")
        onNodeWithText("New display link").performClick()
        waitFor(link.url)
        // Index 1 picks the second Revoke button, which here belongs to the new link.
        onAllNodesWithText("Revoke")[1].performClick()
        onNodeWithText("Revoke display link?").assertExists()
        // The confirm dialog's button is also labelled Revoke and is the last such node.
        onAllNodesWithText("Revoke").onLast().performClick()
        // The new link's URL must disappear once its delete succeeds.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(link.url).fetchSemanticsNodes().isEmpty() }
        // Only the old link's Revoke remains, so a single-node lookup finds it.
        onNodeWithText("Revoke").performClick()
        onAllNodesWithText("Revoke").onLast().performClick()
        // A 404 on delete still ends in the empty-list text rather than an error.
        waitFor("No display links yet.")
        val deletes = mock.calls.filter { it.startsWith("DELETE") }
        // Each delete is sent once, in click order, only after its confirm.
        assertEquals(listOf("DELETE /display-links/l1", "DELETE /display-links/l0"), deletes)
    }

    @Test
    fun `result sheets download under the server's file name or a fallback`() = runTest {
        val mock = MockApi { call, _ ->
            if (call.endsWith(".csv")) {
                // The CSV reply names its file through Content-Disposition.
                val disposition = "Content-Disposition" to "attachment; filename=open.csv"
                MockApi.Reply("place\r\n".encodeToByteArray(), headers = mapOf(disposition))
            } else {
                // The PDF reply has no such header, so its name must fall back.
                MockApi.Reply("%PDF-1.4".encodeToByteArray())
            }
        }
        val csv = fetchCsvResults(mock.api, race)
        val pdf = fetchPdfResults(mock.api, race)
        // Each download makes exactly one GET under the race.
        assertEquals(listOf("GET /races/r1/results.csv", "GET /races/r1/results.pdf"), mock.calls)
        // The bytes pass through unchanged, CRLF included.
        assertEquals("open.csv" to "place\r\n", csv.fileName to csv.bytes.decodeToString())
        // With no header, the file name falls back to results.pdf.
        assertEquals("results.pdf" to "%PDF-1.4", pdf.fileName to pdf.bytes.decodeToString())
    }
}
