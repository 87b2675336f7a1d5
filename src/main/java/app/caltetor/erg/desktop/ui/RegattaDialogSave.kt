/*
 * Saves the dialog's fields as a regatta through the API, creating one when none is given and
 * updating the given one otherwise. It sets busy and clears error before the call, passes the
 * server's returned regatta to onSaved, stores any exception in error, and clears busy in every
 * case.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.proto.v1.erg.Regatta
import app.caltetor.proto.v1.erg.RegattaInput

internal suspend fun saveRegatta(
    regatta: Regatta?,
    api: RegattaApi,
    name: MutableState<String>,
    date: MutableState<String>,
    location: MutableState<String>,
    club: MutableState<String?>,
    isPublic: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<Throwable?>,
    onSaved: (Regatta) -> Unit,
) {
    busy.value = true
    error.value = null
    val input = RegattaInput(
        name.value.trim(),
        Dates.parseDate(date.value)?.toString() ?: "",
        location.value.trim(),
        club.value ?: "",
        isPublic.value,
    )
    try {
        // A missing regatta means the dialog creates a new one.
        val saved = if (regatta == null) {
            api.createRegatta(input)
        } else {
            api.updateRegatta(
                regatta.id,
                input,
            )
        }
        onSaved(saved)
    } catch (t: Exception) {
        error.value = t
    } finally {
        busy.value = false
    }
}
