package app.caltetor.erg.desktop.chain

import app.caltetor.proto.v1.erg.ChainIn
import app.caltetor.proto.v1.erg.RaceState
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Walks the saved results and delivers the pending ones of each race to that race's leader.
 *
 * For each race: join its session through a [ChainLink], wait to be seated and to get the race state,
 * claim the pending lanes, then send the result of every claimed lane. The link is stopped afterwards
 * whatever happened.
 */
class ResultResender(
    private val results: ResultStore,
    private val linkFor: (raceId: String) -> ChainLink,
    /** Races that are already being run; their results are skipped. */
    private val running: () -> Set<String>,
    /** How long to wait to be seated and to get the race state. */
    private val joinWaitMs: Long = JOIN_WAIT_MS,
) {
    companion object {
        /** Default for [joinWaitMs]. */
        const val JOIN_WAIT_MS = 15_000L

        /** How often to go round the races. */
        const val EVERY_MS = 60_000L

        private const val STATE_POLL_MS = 100L
    }

    /**
     * Resend everything that can still be delivered. Returns how many were sent. Races in [running] are
     * skipped.
     */
    suspend fun sendAll(): Int {
        var total = 0
        for (raceId in results.racesWithPending().filterNot { it in running() }) total += send(raceId)
        return total
    }

    private suspend fun send(raceId: String): Int {
        // The state comes in through the start callback; an atomic reference holds it so the wait
        // below can poll it.
        val state = AtomicReference<RaceState?>(null)
        val link = linkFor(raceId)
        link.start({}, { state.set(it) })
        return try {
            val ready = withTimeoutOrNull(joinWaitMs) {
                link.joined.first { it }
                // Being seated does not bring the state with it, so this polls every STATE_POLL_MS
                // until a state arrives. ready is null only when joinWaitMs runs out first.
                while (state.get() == null) delay(STATE_POLL_MS)
            }
            val s = state.get()
            if (ready == null || s == null) {
                // Not seated or no state yet; the results stay pending for a later pass.
                0
            } else if (s.step in ChainRace.BEFORE_START) {
                // The race has not started; drop its pending results.
                results.discardPending(raceId)
                0
            } else {
                var taken = 0
                val pending = results.pending(raceId)
                // A null claim sends nothing and refuses nothing, so every result stays pending
                // for a later pass.
                val claim = link.claim(pending.map { it.lane })
                val entered = s.lanes.map { it.lane }.toSet()
                if (claim != null) {
                    for (p in pending) when {
                        // Claimed lanes get their result sent; the rest are refused unless the lane entered.
                        p.lane in claim.lanes -> {
                            when (link.send(ChainIn(lane = p.lane, result = p.result))) {
                                Sent.OK -> { results.sent(p); taken++ }
                                Sent.REFUSED -> results.refused(p)
                                // No answer; the result is left as it is.
                                Sent.NO_ANSWER -> Unit
                            }
                        }
                        else -> if (p.lane !in entered) results.refused(p)
                    }
                    // Claim nothing once done.
                    link.claim(emptyList())
                }
                // Only results answered OK are counted; refused and unanswered ones are not.
                taken
            }
        } finally {
            // runCatching stops an error from stop replacing the returned count or the exception
            // thrown above.
            runCatching { link.stop() }
        }
    }
}
