/*
 * Connects one lane's erg when invoked and returns the Pm5Race.Device that the connect call yields
 * for that lane.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.Pm5Race
import app.caltetor.erg.desktop.chain.ChainRace.Lane

internal class ChainRaceConnectDevice(
    private val lane: Lane,
) {
    suspend operator fun invoke(): Pm5Race.Device = lane.erg.connect()
}
