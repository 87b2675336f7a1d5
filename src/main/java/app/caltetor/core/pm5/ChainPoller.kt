package app.caltetor.core.pm5

/**
 * Reads every lane of a racing chain once each [pollMs] on [clock], lanes as [lanes] gives them at
 * the start of each round, until it gives none.
 */
class ChainPoller(
    private val clock: Pm5Race.Io,
    private val lanes: () -> List<Lane>,
    private val pollMs: Long,
) {
    /** One lane and how to read it; a null read means the erg stayed silent. */
    class Lane(
        val lane: Int,
        val read: suspend () -> Pm5Race.Sample?,
    )

    /** Polls round after round, handing each round's silent lanes to [onSilent]. */
    suspend fun run(onSilent: (Set<Int>) -> Unit) {
        while (true) {
            val round = lanes()
            if (round.isEmpty()) return
            val started = clock.nowMs()
            val silent = round.filter { it.read() == null }.map { it.lane }.toSet()
            if (silent.isNotEmpty()) onSilent(silent)
            clock.waitUntil(started + pollMs)
        }
    }
}
