/*
 * Walks ResultStore through pending, sent and refused with a clock the test advances. After each
 * step it checks pendingCount and the list of races with pending results.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.erg.desktop.cache.DesktopDatabase
import app.caltetor.proto.v1.erg.LaneResult
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class ResultStoreTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `results go pending, sent or refused, discard takes pending only and prune keeps pending`() {
        var now = 1_000L
        // The store reads time from now, so the test can push prune past KEEP_MS.
        val store = ResultStore(DesktopDatabase.open(dir)) { now }
        val sent = store.save("r1", 1, LaneResult(time_ms = 1))
        store.save("r1", 2, LaneResult(time_ms = 2))
        store.save("r2", 1, LaneResult(time_ms = 3))
        assertEquals(3L, store.pendingCount.value)
        assertEquals(listOf("r1", "r2"), store.racesWithPending())

        store.sent(sent)
        // Lane 1 is sent and lane 2 refused, which leaves only r2's result pending.
        store.refused(store.pending("r1").single())
        assertEquals(1L, store.pendingCount.value)
        // Saving a lane again makes it pending again.
        assertEquals(ResultStore.State.PENDING, store.save("r1", 1, LaneResult(time_ms = 4)).state)
        assertEquals(listOf(4L), store.pending("r1").map { it.result.time_ms })

        // Only r1's pending lane is removed; r2 and rows that are no longer pending stay.
        store.discardPending("r1")
        assertEquals(listOf("r2"), store.racesWithPending())
        // Even past KEEP_MS, prune leaves r2's pending result in place.
        now += ResultStore.KEEP_MS + 1
        store.prune()
        assertEquals(listOf("r2"), store.racesWithPending())
    }
}
