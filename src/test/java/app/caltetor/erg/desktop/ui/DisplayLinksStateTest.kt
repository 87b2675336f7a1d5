package app.caltetor.erg.desktop.ui

import app.caltetor.proto.v1.ApiError
import app.caltetor.proto.v1.erg.DisplayLink
import app.caltetor.proto.v1.erg.DisplayLinkList
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DisplayLinksStateTest {
    private val link = DisplayLink("l1", "http://127.0.0.1/display/abc", "2027-01-16T10:00:00Z")

    @Test
    fun `a race link is created, then revoked, and one already gone counts as revoked`() = runTest {
        var links = emptyList<DisplayLink>()
        var gone = false
        val mock = MockApi { call, _ ->
            when (call) {
                "GET /races/r1/display-links" -> ok(DisplayLinkList(links))
                "POST /races/r1/display-links" -> ok(link).also { links = listOf(link) }
                "DELETE /display-links/l1" ->
                    if (gone) MockApi.Reply(ApiError("not_found", "gone").encode(), HttpStatusCode.NotFound)
                    else ok(DisplayLinkList()).also { links = emptyList(); gone = true }
                else -> error(call)
            }
        }
        val state = DisplayLinksState.forRace(mock.api, "r1", mock.connectivity)
        state.create()
        assertEquals(link, state.created)
        assertEquals(Load.Ready(listOf(link)), state.links)
        repeat(2) {
            state.askRevoke(link)
            state.confirmRevoke()
            assertNull(state.revoking)
            assertNull(state.error)
        }
        assertNull(state.created)
        assertEquals(Load.Ready(emptyList()), state.links)
    }

    @Test
    fun `offline nothing is created or revoked`() = runTest {
        val mock = MockApi { call, _ -> error(call) }
        mock.connectivity.unreachable()
        val state = DisplayLinksState.forRegatta(mock.api, "g1", mock.connectivity)
        state.create()
        state.askRevoke(link)
        state.confirmRevoke()
        assertEquals(link, state.revoking)
        assertEquals(emptyList(), mock.calls)
    }
}
