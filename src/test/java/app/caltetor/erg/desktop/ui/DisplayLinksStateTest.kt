/*
 * Checks that DisplayLinksState makes no API call while the connectivity it was given is
 * unreachable.
 */
package app.caltetor.erg.desktop.ui

import app.caltetor.proto.v1.erg.DisplayLink
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals

class DisplayLinksStateTest {
    private val link = DisplayLink("l1", "http://127.0.0.1/display/abc", "2027-01-16T10:00:00Z")

    @Test
    fun `offline nothing is created or revoked`() = runTest {
        // Any call reaching the mock throws, and calls would record it.
        val mock = MockApi { call, _ -> error(call) }
        mock.connectivity.unreachable()
        val state = DisplayLinksState.forRegatta(mock.api, "g1", mock.connectivity)
        state.create()
        state.askRevoke(link)
        state.confirmRevoke()
        // After the refused confirm, the link stays marked for revoking, and no request was made.
        assertEquals(link, state.revoking)
        assertEquals(emptyList(), mock.calls)
    }
}
