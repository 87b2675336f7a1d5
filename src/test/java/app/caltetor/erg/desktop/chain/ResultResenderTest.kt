/*
 * Checks ResultResender.sendAll against a store holding results for a running race and a finished
 * one. The link factory records each race it opens a link for.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.erg.desktop.cache.DesktopDatabase
import app.caltetor.proto.v1.erg.LaneResult
import app.caltetor.proto.v1.erg.LaneState
import app.caltetor.proto.v1.erg.RaceState
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class ResultResenderTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the resender skips running races, sends claimed lanes and refuses lanes not entered`() = runTest {
        val store = ResultStore(DesktopDatabase.open(dir))
        // This race is reported as running by the third argument, so its pending result must be
        // skipped.
        store.save("running", 1, LaneResult())
        for (lane in 1..3) store.save("r2", lane, LaneResult())
        // The finished state lists lanes 1 and 3 only, so lane 2 was not entered.
        val state = RaceState("r2", "finished", listOf(LaneState(lane = 1), LaneState(lane = 3)))
        val links = mutableMapOf<String, FakeLink>()
        val resender = ResultResender(
            store,
            { id -> FakeLink(grant = { listOf(1) }, state = state).also { links[id] = it } },
            { setOf("running") },
        )

        // One lane, lane 1, is sent. Lane 2 is refused and leaves pending, while lane 3 stays
        // pending.
        assertEquals(1, resender.sendAll())
        assertEquals(setOf("r2"), links.keys)
        assertEquals(listOf(3), store.pending("r2").map { it.lane })
        // Both races still have pending results: lane 3 of r2 and the untouched running race.
        assertEquals(listOf("r2", "running"), store.racesWithPending())
    }
}
