package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.Pm5Race

/**
 * One dongle worth of PM5s: the [ChainErg]s sharing a radio.
 */
public interface ChainHardware : AutoCloseable {
    /**
     * Every seat sharing this dongle's radio. Closing the hardware affects all of them at once.
     */
    public val ergs: List<ChainErg>

    /** Dongle-clock now, ms. */
    public fun nowMs(): Long

    /** Dongle-clock sleep until [ms]. */
    public suspend fun waitUntil(ms: Long)

    /**
     * Start every erg in [ergs] at [atMs] with the per-lane [delays].
     */
    public suspend fun start(ergs: List<ChainErg>, atMs: Long, delays: Pm5Race.StartDelays)
}
