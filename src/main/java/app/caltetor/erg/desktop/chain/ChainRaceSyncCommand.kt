/*
 * Calls sync on one lane's erg as a suspendable, invokable command.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.erg.desktop.chain.ChainRace.Lane

internal class ChainRaceSyncCommand(
    private val lane: Lane,
) {
    suspend operator fun invoke() {
        lane.erg.sync()
    }
}
