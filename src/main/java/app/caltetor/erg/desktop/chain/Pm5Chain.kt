package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.Pm5Race
import app.caltetor.core.pm5.VenueMap

/** A chain of PM5s, all raced over one [Pm5Race.Io]. */
class Pm5Chain(private val io: Pm5Race.Io, map: VenueMap) : ChainHardware {

    /** Every ERG shares the one io, each through its own [GuardedIo]. */
    private val pm5s = map.ergs.map { Pm5ChainErg(it, Pm5Race(GuardedIo(io), it.address)) }
    override val ergs: List<ChainErg> get() = pm5s

    override fun nowMs(): Long = io.nowMs()

    override suspend fun waitUntil(ms: Long) = io.waitUntil(ms)

    /**
     * ERGs not created by this chain are silently dropped from the start. The start goes through
     * its own GuardedIo over the shared io.
     */
    override suspend fun start(
        ergs: List<ChainErg>,
        atMs: Long,
        delays: Pm5Race.StartDelays,
    ) = Pm5Race.startTogether(
        GuardedIo(io),
        ergs.mapNotNull { (it as? Pm5ChainErg)?.race },
        atMs,
        delays,
    )

    /**
     * Closes io only when it is AutoCloseable; otherwise this does nothing.
     */
    override fun close() {
        (io as? AutoCloseable)?.close()
    }
}
