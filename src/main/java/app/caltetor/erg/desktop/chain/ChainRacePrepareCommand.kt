/*
 * Hands the given race spec to one lane's erg through prepare, as a suspendable, invokable
 * command.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.Pm5Race
import app.caltetor.erg.desktop.chain.ChainRace.Lane

internal class ChainRacePrepareCommand(
    private val lane: Lane,
    private val spec: Pm5Race.RaceSpec,
) {
    suspend operator fun invoke() {
        lane.erg.prepare(spec)
    }
}
