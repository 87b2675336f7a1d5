package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.chain.ChainController

/** Connects the chain for the given race. */
internal class ChainConnector(
    private val chain: ChainController,
    private val raceId: String,
) {
    /**
     * raceId is fixed at construction; every invocation connects that same race.
     */
    suspend operator fun invoke() = chain.connect(raceId)
}
