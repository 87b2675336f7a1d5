package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState

/** Save & close: marks the dialog busy, saves the current venue, then closes. */
internal class SaveAndClose(
    private val save: suspend (String) -> Unit,
    private val onDone: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val venue: MutableState<String>,
) {
    suspend operator fun invoke() {
        busy.value = true
        // Reads the current form venue at save time, not a snapshot from dialog open.
        save(venue.value)
        // busy is cleared only when save returns; a throwing save leaves it true and skips onDone.
        busy.value = false
        onDone()
    }
}
