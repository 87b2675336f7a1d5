package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState

import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.proto.v1.erg.Entry

// Setters for the remove dialog's state.
private fun setRemoveBusy(field: MutableState<Boolean>, value: Boolean) {
  field.value = value
}

private fun setRemoveError(field: MutableState<Throwable?>, value: Throwable?) {
  field.value = value
}

// Deletes the entry and runs onRemoved; any exception ends up in `error`.
internal suspend fun removeEntry(
    api: RegattaApi,
    entry: Entry,
    onRemoved: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<Throwable?>,
) {
    setRemoveBusy(busy, true)
    try {
        api.deleteEntry(entry.id)
        // Runs only when the delete returned without throwing.
        onRemoved()
    } catch (e: Exception) {
        setRemoveError(error, e)
    } finally {
        // Busy is reset whether the delete succeeded or threw.
        setRemoveBusy(busy, false)
    }
}
