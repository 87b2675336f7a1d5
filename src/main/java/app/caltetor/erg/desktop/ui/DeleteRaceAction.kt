/*
 * Deletes a race through the API; on success it closes the delete confirmation and calls
 * onDeleted, otherwise it stores the exception in deleteError.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.proto.v1.erg.RegattaRace

suspend fun deleteRaceAction(
    api: RegattaApi,
    original: RegattaRace,
    onDeleted: () -> Unit,
    busy: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    deleteError: MutableState<Throwable?>,
) {
    busy.value = true
    try {
        api.deleteRace(original.id)
        confirmDelete.value = false
        onDeleted()
    } catch (err: Exception) {
        deleteError.value = err
    } finally {
        // Runs on success and failure alike.
        busy.value = false
    }
}
