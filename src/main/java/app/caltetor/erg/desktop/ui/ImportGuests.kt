package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState

import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.proto.v1.erg.RegattaRace

// Setters and getter for the import dialog's state.
private fun setImportBusy(field: MutableState<Boolean>, value: Boolean) {
    field.value = value
}

private fun setImportError(field: MutableState<Throwable?>, value: Throwable?) {
    field.value = value
}

private fun setImportImported(field: MutableState<Int?>, value: Int?) {
    field.value = value
}

private fun setImportText(field: MutableState<String>, value: String) {
    field.value = value
}

private fun setImportErrorLine(field: MutableState<Int>, value: Int) {
    field.value = value
}

private fun importText(field: MutableState<String>): String = field.value

// Sends the pasted guest text for the race. A positive error line marks the
// line that was rejected; otherwise the imported count is shown, the text is
// cleared and onImported runs. Any exception ends up in `error`.
internal suspend fun importGuests(
  api: RegattaApi,
  race: RegattaRace,
  onImported: () -> Unit,
  busy: MutableState<Boolean>,
  error: MutableState<Throwable?>,
  imported:
    MutableState<
      Int?>,
  text: MutableState<
    String>,
  errorLine:
  MutableState<
    Int>,
) {
  // Stale error, line and count from an earlier attempt are cleared before the request is sent.
  setImportBusy(busy, true)
  setImportError(error, null)
  setImportErrorLine(errorLine, 0)
  setImportImported(imported, null)
  try {
    val response =
      api.importGuests(
        race.id,
        importText(text),
      )
    // A positive line means rejection, and the text stays so that line can be corrected. Zero or
    // less counts as success.
    if (response.error_line > 0) {
      setImportErrorLine(errorLine, response.error_line)
    } else {
      setImportImported(imported, response.imported)
      // The text is cleared only after a successful import.
      setImportText(text, "")
      onImported()
    }
  } catch (e: Exception) {
    setImportError(error, e)
  } finally {
    // Runs after success, rejection and exception alike, so busy never stays true.
    setImportBusy(busy, false)
  }
}
