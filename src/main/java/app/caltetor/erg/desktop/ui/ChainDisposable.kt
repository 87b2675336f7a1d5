package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

import app.caltetor.erg.desktop.chain.ChainController

/** Closes its [ChainController] when the effect is disposed. */
internal class ChainDisposable(
    private val chain: ChainController,
) : DisposableEffectResult {
    /**
     * Disposal closes the chain, so this effect ends its lifetime.
     */
    override fun dispose() = chain.close()
}
