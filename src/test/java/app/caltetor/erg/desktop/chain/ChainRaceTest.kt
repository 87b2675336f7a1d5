/*
 * Drives ChainRace on the coroutine test scheduler with FakeHardware, FakeLink and a ResultStore
 * on a temporary database. Each test starts the race and runs pending coroutines with runCurrent.
 * It then pushes states or commands through the callbacks FakeLink captured in start, and reads
 * the outcome from race.view and from the store. The race runs in backgroundScope's context, so
 * its loops are cancelled when the test ends, and each test also calls stop.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.CsafeRace
import app.caltetor.core.pm5.Pm5Race
import app.caltetor.erg.desktop.cache.DesktopDatabase
import app.caltetor.erg.desktop.update.RaceActivity
import app.caltetor.proto.v1.erg.BoatInfo
import app.caltetor.proto.v1.erg.ChainOut
import app.caltetor.proto.v1.erg.LaneResult
import app.caltetor.proto.v1.erg.RaceCommand
import app.caltetor.proto.v1.erg.RaceState
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class ChainRaceTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `checks the lanes, claims ok and pending lanes, keeps a swap and drops pending results before the start`() =
        runTest {
            // A result for lane 4 is left pending for r1 before the race starts. It puts lane 4
            // into the first claim, and it must be gone once the race turns ready.
            val results = ResultStore(DesktopDatabase.open(dir))
            results.save("r1", 4, LaneResult(machine = "rower"))
            val link = FakeLink()
            // Lane 1 reports its expected serial, lane 2 a different one and lane 3 none, giving
            // OK, SWAPPED and MISSING in lane order.
            val ergs = listOf(FakeErg(1, "A"), FakeErg(2, "B", found = "X"), FakeErg(3, "C", found = ""))
            val race = ChainRace(
                "r1",
                FakeHardware(ergs, this),
                link,
                results,
                RaceActivity(),
                backgroundScope.coroutineContext,
            )
            race.start()
            runCurrent()

            assertEquals(
                listOf(ChainRace.Check.OK, ChainRace.Check.SWAPPED, ChainRace.Check.MISSING),
                race.view.value.lanes.map { it.check },
            )
            assertEquals("X", race.view.value.lanes[1].found)
            // The first claim holds the OK lane and the lane with a pending result, but not the
            // swapped or missing lanes.
            assertEquals(listOf(1, 4), link.claims.single())
            // Accepting the swap on lane 2 triggers a new claim that adds it.
            race.acceptSwap(2)
            runCurrent()
            assertEquals(listOf(1, 2, 4), link.claims.last())

            // Moving to ready discards the pending results saved before the start.
            link.onState(RaceState("r1", "ready"))
            runCurrent()
            assertTrue(results.pending("r1").isEmpty())
            race.stop()
        }

    @Test
    fun `a stopped lane result is stored, then sent, and one that got no answer is sent again later`() = runTest {
        val results = ResultStore(DesktopDatabase.open(dir))
        // The link answers NO_ANSWER for any message that carries a result and OK for the rest, so
        // the lane result stays pending after its first send.
        val link = FakeLink(answer = { if (it.result != null) Sent.NO_ANSWER else Sent.OK })
        val hardware = FakeHardware(listOf(FakeErg(1, "A")), this)
        val race = ChainRace(
            "r1",
            hardware,
            link,
            results,
            RaceActivity(),
            backgroundScope.coroutineContext,
            resendMs = 1000,
        )
        race.start()
        runCurrent()
        link.onState(RaceState("r1", "racing"))
        // A stop while racing finishes the lane as abandoned, and its result is stored as pending
        // before any send succeeds.
        link.onOut(ChainOut(command = RaceCommand("stop")))
        runCurrent()
        assertEquals(ResultStore.State.PENDING, race.view.value.lanes.single().result)
        assertTrue(results.pending("r1").single().result.abandoned)

        // Once the link answers OK, the resend delivers the result; advancing 1001 ms passes the
        // 1000 ms resendMs, and the pending count drops to zero.
        link.answer = { Sent.OK }
        advanceTimeBy(1001)
        assertEquals(ResultStore.State.SENT, race.view.value.lanes.single().result)
        assertEquals(0L, results.pendingCount.value)
        race.stop()
    }

    @Test
    fun `a started erg is polled live and gets the field status`() = runTest {
        val statuses = mutableListOf<List<CsafeRace.RacerStatus>>()
        // Delegates to FakeErg but returns a live sample from poll and records every field status
        // it is sent.
        val erg = object : ChainErg by FakeErg(1, "A") {
            override suspend fun poll() =
                Pm5Race.Sample(900, 4.5, 0, 12000, 12000, 30, 0.0, 0, false, false)

            override suspend fun status(field: List<CsafeRace.RacerStatus>) {
                statuses += field
            }
        }
        val link = FakeLink()
        val results = ResultStore(DesktopDatabase.open(dir))
        val hardware = FakeHardware(listOf(erg), this)
        val race =
            ChainRace("r1", hardware, link, results, RaceActivity(), backgroundScope.coroutineContext)
        race.start()
        runCurrent()
        // A start delayed by 100 ms arrives together with boat info. After 300 virtual ms the
        // start has passed, so the lane must be racing and must have received exactly one field
        // status.
        val start = ChainOut.Delayed(100, RaceCommand("start"))
        link.onOut(ChainOut(delayed = start, boat_info = BoatInfo()))
        advanceTimeBy(300)
        assertEquals(ChainRace.Stage.RACING, race.view.value.lanes.single().stage)
        assertEquals(1, statuses.size)
        race.stop()
    }
}
