/*
 * Tests erg numbering in two ways: NumberingSession over a fake chain, and the dialog in
 * ChainPanel driven through ChainController. The fake chain answers only erg-number requests,
 * handing out the next queued serial per request. It throws once closed, so the tests can check
 * that saving, cancelling or removing the panel closes it. Maps can be told to fail a number of
 * saves, which the dialog test uses to check that a failed save can be retried.
 */
package app.caltetor.erg.desktop.chain

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.caltetor.core.pm5.CsafeRace
import app.caltetor.core.pm5.Pm5Race
import app.caltetor.core.pm5.VenueMap
import app.caltetor.erg.desktop.cache.DesktopDatabase
import app.caltetor.erg.desktop.ui.ChainPanel
import app.caltetor.erg.desktop.update.RaceActivity
import java.io.IOException
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class NumberingSessionTest {
    @TempDir
    lateinit var dir: Path

    /** A chain whose unnumbered ergs ask for a number one per request, in [serials] order. */
    private class Chain(vararg serials: Long) : Pm5Race.Io, AutoCloseable {
        /**
         * Serials still to hand out; each answered request removes the head, and an empty queue
         * means no erg is asking.
         */
        val waiting = ArrayDeque(serials.toList())
        var closed = false

        /**
         * Unframes the request and answers only GET_ERGNUMBERREQUEST while serials remain; any
         * other command, or an empty queue, returns null.
         */
        override suspend fun exchange(frame: ByteArray): ByteArray? {
            if (closed) throw IOException("closed")
            val c = CsafeRace.unframe(frame)!!
            if (c[2].toInt() != CsafeRace.GET_ERGNUMBERREQUEST) return null
            val serial = waiting.removeFirstOrNull() ?: return null
            // The reply echoes two bytes of the request around the serial from u32. It is wrapped
            // as a GET_PM_CFG response carrying the command id and then framed for HOST.
            val data = byteArrayOf(c[4]) + CsafeRace.u32(serial).map { it.toByte() } + c[5]
            return CsafeRace.frame(
                CsafeRace.HOST,
                CsafeRace.wrap(CsafeRace.GET_PM_CFG, byteArrayOf(c[2], 6) + data)
                    .let { byteArrayOf(1) + it },
            )
        }

        override suspend fun waitUntil(phoneMs: Long) = Unit

        override fun nowMs() = 0L

        override fun close() {
            closed = true
        }
    }

    /**
     * fails counts the saves still to fail.
     */
    private class Maps(var fails: Int = 0) : VenueMaps {
        val saved = mutableListOf<VenueMap>()

        override fun list() = saved

        override fun save(map: VenueMap) {
            // The check reads fails before decrementing it, so Maps(fails = 1) throws on the first
            // save and stores on the second.
            if (fails-- > 0) throw IOException("disk full")
            saved += map
        }
    }

    @Test
    fun `numbers pressed ergs in order, undoes the last and saves the map under the trimmed name`() = runTest {
        val chain = Chain(11, 22, 33)
        // The port always opens the same fake chain, so the test can inspect its closed flag
        // afterwards.
        val session = NumberingSession(object : ChainPort { override suspend fun open() = chain }, backgroundScope, 100)
        session.begin()
        // With the third argument at 100, 150 virtual ms yield the first two serials, 11 and 22,
        // while 33 is still queued.
        advanceTimeBy(150)
        assertEquals(listOf("11", "22"), session.view.value.numbered.map { it.serial })
        // Undo drops 22, so the next answered request numbers 33 as the second erg.
        session.undo()
        runCurrent()
        advanceTimeBy(100)

        val maps = Maps()
        // The name is trimmed before saving, and the ergs appear in numbering order as 1 and 2.
        val map = session.save(" Hall ", maps)
        assertEquals(VenueMap("Hall", listOf(VenueMap.Erg(1, 1, "11"), VenueMap.Erg(2, 2, "33"))), map)
        assertEquals(listOf(map), maps.saved)
        assertEquals(NumberingSession.Phase.Done, session.view.value.phase)
        // Saving ends the session and closes the chain.
        assertTrue(chain.closed)
    }

    @Test
    fun `cancel stores nothing and closes the chain`() = runTest {
        val chain = Chain(11)
        val session = NumberingSession(object : ChainPort { override suspend fun open() = chain }, backgroundScope, 100)
        session.begin()
        advanceTimeBy(50)
        // Cancel ends the session but keeps the erg already numbered in the view; no Maps is
        // involved, so nothing can be stored.
        session.cancel()
        assertEquals(NumberingSession.Phase.Done, session.view.value.phase)
        assertEquals(1, session.view.value.numbered.size)
        assertTrue(chain.closed)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the dialog keeps a failed save open for another try, and a panel that goes cancels it`() =
        // Effects are queued, as on the window's event thread.
        runComposeUiTest(effectContext = StandardTestDispatcher()) {
            val chains = mutableListOf<Chain>()
            val maps = Maps(fails = 1)
            // The port records every chain it opens, so the test can check that the last one gets
            // closed.
            val controller = ChainController(
                object : ChainPort { override suspend fun open() = Chain(11).also { chains += it } },
                maps,
                ResultStore(DesktopDatabase.open(dir)),
                RaceActivity(),
                { error(it) },
                CoroutineScope(Dispatchers.Default),
            )
            // Setting shown to false removes the panel from the composition.
            var shown by mutableStateOf(true)
            setContent { if (shown) ChainPanel(controller, "r1") }
            // Polls the semantics tree until some node contains the text, failing after five
            // seconds.
            fun waitFor(text: String) = waitUntil(timeoutMillis = 5_000) {
                onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
            }

            onNodeWithText("Number ergs").performClick()
            waitFor("serial 11")
            onNode(hasSetTextAction()).performTextInput("Hall")
            // The first save hits the failing Maps, so the error is shown and the dialog stays
            // open; the second click then saves.
            onNodeWithText("Save venue").performClick()
            waitFor("Numbering failed: disk full")
            onNodeWithText("Save venue").performClick()
            waitUntil(timeoutMillis = 5_000) { maps.saved.isNotEmpty() }
            assertEquals(listOf(VenueMap.Erg(1, 1, "11")), maps.saved.single().ergs)

            // After a successful save the dialog closes, so the Save venue button disappears.
            waitUntil(timeoutMillis = 5_000) {
                onAllNodesWithText("Save venue").fetchSemanticsNodes().isEmpty()
            }
            onNodeWithText("Number ergs").performClick()
            waitFor("serial 11")
            // Removing the panel during a second numbering cancels it, which closes the chain it
            // opened.
            shown = false
            waitUntil(timeoutMillis = 5_000) { chains.last().closed }
        }
}
