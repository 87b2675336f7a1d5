/*
 * Fakes of the chain link, an erg and the hardware, used by the chain tests. FakeLink keeps the
 * callbacks passed to start, so a test can later push race commands and states by calling onOut
 * and onState itself. It also records every claim, grants lanes through a function and answers
 * sends through a replaceable function. FakeHardware reads time from the test scheduler, so its
 * waits advance with virtual time.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.CsafeRace
import app.caltetor.core.pm5.Pm5Race
import app.caltetor.core.pm5.RaceLaneResult
import app.caltetor.proto.v1.erg.ChainClaimResult
import app.caltetor.proto.v1.erg.ChainIn
import app.caltetor.proto.v1.erg.ChainOut
import app.caltetor.proto.v1.erg.RaceState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestScope

/** A chain link that grants [grant] of every claim, answers sends with [answer] and gives [state] on start. */
class FakeLink(
    private val grant: (List<Int>) -> List<Int> = { it },
    var answer: (ChainIn) -> Sent = { Sent.OK },
    private val state: RaceState? = null,
) : ChainLink {
    // Set true by start and false by stop.
    override val joined = MutableStateFlow(false)
    val claims = mutableListOf<List<Int>>()
    var onOut: (ChainOut) -> Unit = {}
    var onState: (RaceState) -> Unit = {}

    // Stores the callbacks and marks the link joined. When a state was given, it is handed to
    // onState at once, as the resender test relies on.
    override fun start(onOut: (ChainOut) -> Unit, onState: (RaceState) -> Unit) {
        this.onOut = onOut
        this.onState = onState
        joined.value = true
        state?.let(onState)
    }

    override suspend fun claim(lanes: List<Int>): ChainClaimResult {
        claims += lanes
        // The first list comes from grant, and the second holds the claimed lanes that grant left
        // out. Claiming [1, 2, 4] with grant { listOf(1) } gives [1] and [2, 4].
        return ChainClaimResult(grant(lanes), lanes - grant(lanes).toSet())
    }

    override suspend fun send(message: ChainIn): Sent = answer(message)

    override suspend fun stop() {
        joined.value = false
    }
}

/** An erg in [lane] expected to be [serial]; [found] is the serial it reports ("" when it does not answer). */
class FakeErg(override val lane: Int, override val serial: String, private val found: String = serial) : ChainErg {
    override val refused = false

    /**
     * Reports found as the device serial, which lets a test make a lane look swapped or silent.
     */
    override suspend fun connect() = Pm5Race.Device(found, "PM5", "171.000", "rower", false)

    override suspend fun name(lane: Int, name: String) = Unit

    override suspend fun sync() = Unit

    override suspend fun prepare(spec: Pm5Race.RaceSpec) = Unit

    override suspend fun warmUp() = Unit

    override suspend fun poll(): Pm5Race.Sample? = null

    override suspend fun status(field: List<CsafeRace.RacerStatus>) = Unit

    override suspend fun falseStart() = Unit

    /**
     * Every finish returns the same fixed result, differing only in the abandoned flag passed in.
     */
    override suspend fun finish(abandoned: Boolean) =
        RaceLaneResult("rower", 3, 400_000, 2000.0, 100, 28, emptyList(), null, false, abandoned)
}

/** Hardware over [ergs] on the test's virtual clock. */
class FakeHardware(override val ergs: List<ChainErg>, private val test: TestScope) : ChainHardware {
    override fun nowMs() = test.testScheduler.currentTime

    /**
     * Suspends for the gap between ms and the virtual now. A time already past gives a
     * non-positive delay, which returns at once.
     */
    override suspend fun waitUntil(ms: Long) = delay(ms - nowMs())

    override suspend fun start(ergs: List<ChainErg>, atMs: Long, delays: Pm5Race.StartDelays) = Unit

    override fun close() = Unit
}
