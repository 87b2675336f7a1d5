/*
 * Polls one lane through the race's pollLane and returns its Pm5Race.Sample, or null when pollLane
 * yields none.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.Pm5Race
import app.caltetor.erg.desktop.chain.ChainRace.Lane

internal class ChainRacePollLane(
    private val race: ChainRace,
    private val lane: Lane,
) {
    suspend operator fun invoke(): Pm5Race.Sample? = race.pollLane(lane)
}
