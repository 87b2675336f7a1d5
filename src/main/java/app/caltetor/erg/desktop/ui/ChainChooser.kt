package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.chain.ChainController

/** Passes the chosen chain to the controller. */
internal class ChainChooser(
    private val controller: ChainController,
) : (String) -> Unit {
    /**
     * Implementing (String) -> Unit lets this be passed as a plain callback.
     */
    override fun invoke(choice: String) = controller.choose(choice)
}
