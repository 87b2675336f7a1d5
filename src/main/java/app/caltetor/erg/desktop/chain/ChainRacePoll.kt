package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.ChainPoller

internal class ChainRacePoll(
    private val poller: ChainPoller,
    private val race: ChainRace,
) {
    /**
     * Silent lanes from each round go to race.lose; polling stops once the poller's lanes run out.
     */
    suspend operator fun invoke() = poller.run { silent -> race.lose(silent) }
}
