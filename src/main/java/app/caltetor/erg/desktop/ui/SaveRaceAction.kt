package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.proto.v1.erg.RegattaRace

suspend fun saveRaceAction(
    form: RaceFormState,
    api: RegattaApi,
    regattaId: String,
    onSaved: (RegattaRace) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<Throwable?>,
    saved: MutableState<Boolean>,
) {
    busy.value = true
    // Clears the previous error first so a successful retry leaves no stale message.
    error.value = null
    try {
        // Update the existing race; create a new one when there is none or the update returned nothing.
        val updated = form.original?.let { api.updateRace(it.id, form.toInput()) }
        val resolved = updated ?: api.createRace(regattaId, form.toInput())
        // saved follows form.isNew, not whether the update or the create call produced the race.
        saved.value = !form.isNew
        onSaved(resolved)
    } catch (err: Exception) {
        error.value = err
    } finally {
        busy.value = false
    }
}
