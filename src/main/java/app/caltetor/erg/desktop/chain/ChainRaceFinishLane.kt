/*
 * Finishes one lane's erg, passing along the abandoned flag fixed at construction, and returns the
 * RaceLaneResult that erg.finish produces.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.RaceLaneResult
import app.caltetor.erg.desktop.chain.ChainRace.Lane

internal class ChainRaceFinishLane(
    private val lane: Lane,
    private val abandoned: Boolean,
) {
    suspend operator fun invoke(): RaceLaneResult =
        lane.erg.finish(abandoned)
}
