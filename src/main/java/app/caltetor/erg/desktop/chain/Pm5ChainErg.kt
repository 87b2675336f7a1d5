/*
 * Adapts one venue-map ERG to the chain by forwarding every call to its own Pm5Race, while lane
 * and serial come straight from the map entry. Pm5Chain reads the public race field to start
 * several ERGs together.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.CsafeRace
import app.caltetor.core.pm5.Pm5Race
import app.caltetor.core.pm5.RaceLaneResult
import app.caltetor.core.pm5.VenueMap
import java.time.LocalDateTime

/** One PM5, addressed by its venue map address. */
internal class Pm5ChainErg(private val erg: VenueMap.Erg, val race: Pm5Race) : ChainErg {
    override val lane: Int get() = erg.lane
    override val serial: String get() = erg.serial
    /**
     * Mirrors race.countdownStart at each read rather than storing it.
     */
    override val refused: Boolean get() = race.countdownStart

    override suspend fun connect(): Pm5Race.Device {
        // Taking the clock once keeps year, month, day, hour and minute from the same instant, so
        // a minute rollover cannot mix two readings.
        val now = LocalDateTime.now()
        return race.connect(now.year, now.monthValue, now.dayOfMonth, now.hour, now.minute)
    }

    override suspend fun name(lane: Int, name: String) = race.lane(lane, name)

    override suspend fun sync() = race.sync()

    override suspend fun prepare(spec: Pm5Race.RaceSpec) = race.prepare(spec)

    override suspend fun warmUp() = race.warmUp()

    override suspend fun poll(): Pm5Race.Sample? = race.poll()

    override suspend fun status(field: List<CsafeRace.RacerStatus>) = race.status(field)

    override suspend fun falseStart() = race.falseStart()

    override suspend fun finish(abandoned: Boolean): RaceLaneResult = race.finish(abandoned)
}
