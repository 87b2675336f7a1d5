/*
 * Flips a regatta's public flag by sending its full input with only public_ inverted, then reloads
 * the loader and calls onChanged.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.cache.Sourced
import app.caltetor.proto.v1.erg.Regatta

internal suspend fun updateRegattaVisibility(
    regatta: Regatta,
    api: RegattaApi,
    busy: MutableState<Boolean>,
    error: MutableState<Throwable?>,
    loader: Loader<Sourced<Regatta>>,
    onChanged: () -> Unit,
) {
    busy.value = true
    error.value = null
    try {
        val input = regatta.toInput().copy(public_ = !regatta.public_)
        api.updateRegatta(regatta.id, input)
        // A failed update skips both the reload and onChanged, leaving the exception in error.
        loader.reload()
        onChanged()
    } catch (t: Exception) {
        error.value = t
    } finally {
        busy.value = false
    }
}
