package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState

/**
 * Binds form and busy so callers pass only the field; returns raceEditorOn's result.
 */
fun raceFieldHandler(form: RaceFormState, busy: MutableState<Boolean>): (RaceField) -> Boolean = { field ->
    raceEditorOn(form, busy, field)
}
