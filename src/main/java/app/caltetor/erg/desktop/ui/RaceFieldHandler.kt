package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState

/**
 * Binds form and busy so callers pass only the field; returns raceEditorOn's result.
 */
fun raceFieldHandler(form: RaceFormState, busy: MutableState<Boolean>): (RaceField) -> Boolean = { field ->
    raceEditorOn(form, busy, field)
}

/** Whether [field] of the race editor takes input: the form allows it and no save or delete runs. */
fun raceEditorOn(form: RaceFormState, busy: MutableState<Boolean>, field: RaceField): Boolean =
    !busy.value && form.enabled(field)
