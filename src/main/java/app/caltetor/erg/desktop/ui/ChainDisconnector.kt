/*
 * Wraps the controller's disconnect as a suspending callable object, invoked like a function.
 */
package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.chain.ChainController

/** Disconnects the chain. */
internal class ChainDisconnector(
    private val chain: ChainController,
) {
    suspend operator fun invoke() = chain.disconnect()
}
