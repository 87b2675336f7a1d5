package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.cancel
import app.caltetor.erg.desktop.resources.entry_athlete
import app.caltetor.erg.desktop.resources.entry_athlete_none
import app.caltetor.erg.desktop.resources.entry_athlete_search
import app.caltetor.erg.desktop.resources.entry_remove
import app.caltetor.erg.desktop.resources.entry_remove_text
import app.caltetor.erg.desktop.resources.entry_remove_title
import app.caltetor.erg.desktop.resources.loading
import app.caltetor.proto.v1.erg.AthleteOption
import app.caltetor.proto.v1.erg.Entry
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun AthletePicker(
    athletes: Loader<List<AthleteOption>>,
    search: String,
    onSearch: (String) -> Unit,
    picked: AthleteOption?,
    onPick: (AthleteOption) -> Unit,
) {
    Field(stringResource(Res.string.entry_athlete_search), search, onSearch, Modifier.fillMaxWidth())
    when (val a = athletes.value) {
        Load.Loading -> Loading(stringResource(Res.string.loading))
        is Load.Failed -> ErrorLine(errorText(a.error))
        is Load.Ready -> {
            // An athlete is shown only if every search word occurs in the name.
            val words = search.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
            // Empty or blank search gives no words, and all() on an empty list is true, so every
            // athlete is shown. "  Ann  Lee " becomes ["ann", "lee"] and matches "Lee Ann" too,
            // since word order is not checked.
            val shown = a.value.filter { o ->
                words.all { o.name.lowercase().contains(it) }
            }
            LabelText(stringResource(Res.string.entry_athlete))
            if (shown.isEmpty()) {
                MutedText(stringResource(Res.string.entry_athlete_none))
            } else {
                LazyColumn(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 240.dp)
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, controlShape),
                ) {
                    athletePickerItems(shown, picked, onPick)
                }
            }
        }
    }
}

@Composable
internal fun RemoveEntry(
    api: RegattaApi,
    entry: Entry,
    onDismiss: () -> Unit,
    onRemoved: () -> Unit,
) {
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<Throwable?>(null) }
    // This scope is cancelled when the dialog leaves composition, which also cancels a pending
    // removal.
    val scope = rememberCoroutineScope()
    ConfirmDialog(
        title = stringResource(Res.string.entry_remove_title, entry.name),
        text = stringResource(Res.string.entry_remove_text),
        confirm = stringResource(Res.string.entry_remove),
        cancel = stringResource(Res.string.cancel),
        onConfirm = {
            scope.launch {
                // Clears the last failure so a retry does not keep showing the old error while the
                // request runs.
                error.value = null
                // On failure onRemoved is skipped and the dialog stays open showing the error, so
                // the user can retry or cancel.
                removeEntry(api, entry, onRemoved, busy, error)
            }
        },
        onCancel = onDismiss,
        busy = busy.value,
        error = error.value?.let { errorText(it) },
    )
}
