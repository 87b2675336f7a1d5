/*
 * Checks that Sidebar shows a retry prompt when loading regattas fails and loads them after a
 * retry. It also checks that the sidebar shows the copy saved in a temporary DesktopDatabase once
 * the network is down again. The mock engine throws a network ApiException while down is true and
 * otherwise returns the list. The store reads through a ScheduleCache for user u1, and the sidebar
 * reads the store through a Loader made by rememberLoader.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.caltetor.core.design.CaltetorTheme
import app.caltetor.core.network.ApiException
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.cache.DesktopDatabase
import app.caltetor.erg.desktop.cache.RegattaStore
import app.caltetor.erg.desktop.cache.ScheduleCache
import app.caltetor.erg.desktop.cache.Sourced
import app.caltetor.proto.v1.erg.Regatta
import app.caltetor.proto.v1.erg.RegattaList
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.nio.file.Path
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class SidebarTest {
    /**
     * JUnit supplies a fresh temporary directory for the database in each test.
     */
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the sidebar retries a failed load, then shows the saved copy while offline`() = runComposeUiTest {
        // Flipped by the test to switch the engine between failing and answering.
        var down = true
        val regatta = Regatta("g1", "Winter Erg Sprint", "2027-01-16", "Riverside Boathouse")
        val list = RegattaList(listOf(regatta), listOf("Riverside RC"))
        val api = RegattaApi(HttpClient(MockEngine {
            // Thrown from the engine so the failure is a lost connection rather than an HTTP
            // status.
            if (down) throw ApiException.Network(IOException("down"))
            respond(list.encode(), HttpStatusCode.OK)
        }) {
            expectSuccess = false
            defaultRequest { url("http://127.0.0.1/") }
        })
        // This store has a cache and a user id, so a successful load can be saved and served
        // later.
        val store = RegattaStore(api, ScheduleCache(DesktopDatabase.open(dir)), { "u1" })
        // Captured inside setContent so the test can call reload outside composition.
        lateinit var regattas: Loader<Sourced<RegattaList>>
        setContent {
            CaltetorTheme(dark = false) {
                regattas = rememberLoader(store) { store.regattas() }
                Sidebar(regattas, Route.Home, {}, {})
            }
        }
        // The first load fails before anything is cached, so only the offline message and Try
        // again appear.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Try again")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("You are offline. Check your connection and try again.").assertExists()

        down = false
        onNodeWithText("Try again").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Winter Erg Sprint")).fetchSemanticsNodes().isNotEmpty() }
        // The venue is part of a longer line, hence the substring match.
        onNodeWithText("Riverside Boathouse", substring = true).assertExists()

        down = true
        // runOnIdle runs the reload once composition is idle.
        runOnIdle { regattas.reload() }
        // fromCache marks that the ready value came from the saved copy rather than the server.
        waitUntil(timeoutMillis = 5_000) { regattas.ready?.fromCache == true }
        onNodeWithText("Winter Erg Sprint").assertExists()
    }
}
