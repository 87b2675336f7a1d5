/*
 * Deletes a regatta through the API, with busy set for the call's duration; on success it closes
 * the delete confirmation and calls onDeleted.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.api.RegattaApiException
import app.caltetor.erg.desktop.cache.Sourced
import app.caltetor.proto.v1.erg.Regatta

internal suspend fun removeRegatta(
    regatta: Regatta,
    api: RegattaApi,
    busy: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    deleteError: MutableState<Throwable?>,
    loader: Loader<Sourced<Regatta>>,
    onDeleted: () -> Unit,
) {
    busy.value = true
    try {
        api.deleteRegatta(regatta.id)
        confirmDelete.value = false
        onDeleted()
    } catch (t: Exception) {
        // A failure leaves the confirmation open and records the exception; deleteError is not
        // cleared before the call.
        deleteError.value = t
        // The regatta changed on the server, so refresh what is shown.
        if (t is RegattaApiException.RaceStarted) loader.reload()
    } finally {
        busy.value = false
    }
}
