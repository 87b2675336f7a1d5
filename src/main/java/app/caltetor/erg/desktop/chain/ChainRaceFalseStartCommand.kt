/*
 * Sends a false start to one lane's erg as a suspendable, invokable command.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.erg.desktop.chain.ChainRace.Lane

internal class ChainRaceFalseStartCommand(
    private val lane: Lane,
) {
    suspend operator fun invoke() {
        lane.erg.falseStart()
    }
}
