package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.CsafeRace
import app.caltetor.core.pm5.Pm5Race
import app.caltetor.core.pm5.RaceLaneResult

/**
 * The chain's per-seat view of one erg. It carries the per-lane connect/name flow
 * and is mockable, so the chain is testable without hardware.
 */
public interface ChainErg {
    /**
     * ChainMessages.field leaves out the entry whose lane equals this one.
     */
    public val lane: Int

    public val serial: String

    /** Whether this erg refused race commands. */
    public val refused: Boolean

    /** Connect to this seat's erg. */
    public suspend fun connect(): Pm5Race.Device

    /** Name this erg for the lane. */
    public suspend fun name(lane: Int, name: String)

    /** Clock-sync this erg. */
    public suspend fun sync()

    /** Load this erg's race. */
    public suspend fun prepare(spec: Pm5Race.RaceSpec)

    public suspend fun warmUp()

    /**
     * Each sample maps field for field to a RaceSample via ChainMessages.sample.
     */
    public suspend fun poll(): Pm5Race.Sample?

    /**
     * The field holds the other seats' place and gap, at most four, as built by
     * ChainMessages.field.
     */
    public suspend fun status(field: List<CsafeRace.RacerStatus>)

    public suspend fun falseStart()

    /** Finish this erg and return its result. */
    public suspend fun finish(abandoned: Boolean): RaceLaneResult
}
