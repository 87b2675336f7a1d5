package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import app.caltetor.erg.desktop.cache.RegattaStore
import app.caltetor.erg.desktop.cache.Sourced
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.entries_title
import app.caltetor.proto.v1.erg.Entry
import app.caltetor.proto.v1.erg.RegattaRace
import org.jetbrains.compose.resources.stringResource

/** The race's entries, with the sign-up actions. Reloads when the race changes. */
@Composable
fun EntriesPanel(store: RegattaStore, race: RegattaRace, onChanged: () -> Unit) {
    val api = store.api
    val canEdit = LocalConnectivity.current.canEdit
    // Entries come from the store; reloads when the race changes.
    val loaded = rememberLoader(race.id) { store.entries(race.id) }
    ReloadWhenOnline(loaded)
    // Strips the source wrapper for display; the offline flag is still read from loaded for the
    // table caption.
    val entries = loaded.map { it.data }
    // Held as MutableState so the action buttons and table rows can open a dialog by setting it;
    // the delegate below reads the same state.
    val dialogState = remember { mutableStateOf<EntryDialog?>(null) }
    var dialog by dialogState
    val teams = race.race_type in RaceFormState.TEAM_TYPES
    // Every change to the roster reloads the list and tells the caller.
    val changed = { entries.reload(); onChanged() }

    // Until the list has loaded, the count falls back to race.entries.
    Panel(
        title = stringResource(Res.string.entries_title, entries.ready?.size ?: race.entries),
        actions = { actionButtons(canEdit, dialogState) },
    ) { entriesBody(loaded, entries, teams, canEdit, dialogState) }

    // At most one dialog is shown at a time, and null shows none. Saving or removing closes the
    // dialog before reloading.
    when (val d = dialog) {
        null -> {}
        // Both add a new entry; only Athlete passes athlete = true, and editing always passes
        // false.
        EntryDialog.Athlete, EntryDialog.Guest -> EntryForm(
            api = api, race = race, entry = null, athlete = d == EntryDialog.Athlete, teams = teams,
            onDismiss = { dialog = null }, onSaved = { dialog = null; changed() },
        )
        is EntryDialog.Edit -> EntryForm(
            api = api, race = race, entry = d.entry, athlete = false, teams = teams,
            onDismiss = { dialog = null }, onSaved = { dialog = null; changed() },
        )
        is EntryDialog.Remove -> RemoveEntry(
            api = api, entry = d.entry, onDismiss = { dialog = null }, onRemoved = { dialog = null; changed() },
        )
        EntryDialog.Import -> ImportDialog(
            api = api, race = race, onDismiss = { dialog = null }, onImported = changed,
        )
    }
}

@Composable
private fun RowScope.actionButtons(canEdit: Boolean, dialog: MutableState<EntryDialog?>) {
    Button(onClick = { dialog.value = EntryDialog.Athlete }, enabled = canEdit) { PlusIcon(18.dp); Text("Athlete") }
    Button(onClick = { dialog.value = EntryDialog.Guest }, enabled = canEdit) {
        PlusIcon(18.dp); Text("Non-Fairwater")
    }
    Button(
        onClick = { dialog.value = EntryDialog.Import },
        enabled = canEdit,
    ) { ImportIcon(18.dp); Text("Import Entries") }
}

@Composable
private fun ColumnScope.entriesBody(
    loaded: Loader<Sourced<List<Entry>>>,
    entries: Loader<List<Entry>>,
    teams: Boolean,
    canEdit: Boolean,
    dialog: MutableState<EntryDialog?>,
) {
    ReadyLoader(entries) { list ->
        when (list.size) {
            // An empty list shows a message rather than an empty table.
            0 -> EmptyMessage("No entries yet.")
            else -> EntriesMatrix(
                Table(rowersOf(list), list), onClick = { dialog.value = EntryDialog.Edit(it) }, clickable = canEdit,
                caption = if (loaded.offline) "${list.size} entries on screen" else null,
            )
        }
    }
}
