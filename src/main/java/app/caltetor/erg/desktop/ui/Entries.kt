package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.caltetor.erg.desktop.cache.RegattaStore
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.entries_title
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
    // Strips the source wrapper for display; the saved-copy line still reads loaded.
    val entries = loaded.map { entriesPanelLambda1_0(it) }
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
        actions = { entriesPanelLambda6(canEdit, dialogState) },
    ) { entriesPanelContent(loaded, entries, teams, canEdit, dialogState) }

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
