/*
 * Sends a lane number and a name to one lane's erg; the number is supplied separately from the
 * Lane object itself.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.erg.desktop.chain.ChainRace.Lane

internal class ChainRaceNameErg(
    private val lane: Lane,
    private val laneNumber: Int,
    private val name: String,
) {
    suspend operator fun invoke() {
        lane.erg.name(laneNumber, name)
    }
}
