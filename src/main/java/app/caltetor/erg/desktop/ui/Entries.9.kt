package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.cancel
import app.caltetor.erg.desktop.resources.entries_import
import app.caltetor.erg.desktop.resources.import_error_line
import app.caltetor.erg.desktop.resources.import_format
import app.caltetor.erg.desktop.resources.import_imported
import app.caltetor.erg.desktop.resources.import_placeholder
import app.caltetor.erg.desktop.resources.import_run
import app.caltetor.proto.v1.erg.AthleteOption
import app.caltetor.proto.v1.erg.RegattaRace
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** One row of the athlete pick-list. */
@Composable
private fun LazyItemScope.athletePickerRow(
    shown: List<AthleteOption>,
    opt: AthleteOption,
    picked: AthleteOption?,
    onPick: (AthleteOption) -> Unit,
) = AthletePickerItemContent(shown, picked, onPick)(this, shown.indexOf(opt))

/** Rows of the athlete pick-list, keyed by user id. */
internal fun LazyListScope.athletePickerItems(
    shown: List<AthleteOption>,
    picked: AthleteOption?,
    onPick: (AthleteOption) -> Unit,
) = items(shown, key = { it.user_id }) { opt ->
    athletePickerRow(shown, opt, picked, onPick)
}

/** Bulk import of entries into [race] from pasted text. */
@Composable
internal fun ImportDialog(api: RegattaApi, race: RegattaRace, onDismiss: () -> Unit, onImported: () -> Unit) {
    val text = remember { mutableStateOf("") }
    // While true, the field, Cancel and closing are all disabled, so the text cannot change during
    // an import.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<Throwable?>(null) }
    // Line the import failed on. 0 means none, and the field shows an error only for values above
    // 0.
    val errorLine = remember { mutableStateOf(0) }
    // Null until an import reports a count; while null, no summary is shown.
    val imported = remember { mutableStateOf<Int?>(null) }
    // Tied to this dialog's composition, so a running import is cancelled if the dialog leaves it.
    val scope = rememberCoroutineScope()
    // Closing is ignored while an import is in flight.
    DialogScaffold(onClose = { if (!busy.value) onDismiss() }, title = stringResource(Res.string.entries_import),
        content = {
            Column(Modifier.widthIn(min = 520.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                MutedText(stringResource(Res.string.import_format))
                // Any edit clears the flagged line, since it may no longer point at the same text.
                Field(stringResource(Res.string.entries_import), text.value, { text.value = it; errorLine.value = 0 }, Modifier.fillMaxWidth(), enabled = !busy.value,
                    placeholder = stringResource(Res.string.import_placeholder),
                    help = if (errorLine.value > 0) stringResource(Res.string.import_error_line, errorLine.value) else null,
                    singleLine = false, minLines = 8)
                // The count both picks the plural form and fills the message, e.g. 3 selects the
                // form for 3 and prints 3.
                imported.value?.let { MutedText(pluralStringResource(Res.plurals.import_imported, it, it)) }
                error.value?.let { ErrorLine(errorText(it)) }
            }
        },
        dismissButton = { SecondaryButton(stringResource(Res.string.cancel), onDismiss, enabled = !busy.value) },
        confirmButton = { PrimaryButton(stringResource(Res.string.import_run), { scope.launch { importGuests(api, race, onImported, busy, error, imported, text, errorLine) } },
            enabled = text.value.isNotBlank() && LocalConnectivity.current.canEdit, busy = busy.value) })
}
