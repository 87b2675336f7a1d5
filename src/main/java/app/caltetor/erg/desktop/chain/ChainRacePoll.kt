package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.ChainPoller

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class ChainRacePoll(
    private val poller: ChainPoller,
    private val race: ChainRace,
) {
    /**
     * Silent lanes from each round go to race.lose; every round republishes.
     */
    suspend operator fun invoke(scope: CoroutineScope) = poller.run(
        {
            // Polling stops when the scope is cancelled or no lane is STARTING or RACING.
            scope.isActive &&
                race.racing().any { it.stage == ChainRace.Stage.STARTING || it.stage == ChainRace.Stage.RACING }
        },
        { round -> race.lose(round.silent) },
        { _, _ -> race.publish() },
    )
}
