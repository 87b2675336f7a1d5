/*
 * Shows a race's entry roster as a sorted table, with dialogs to add an athlete or guest, edit,
 * remove or bulk-import entries. EntriesPanel loads the entries through the store and keeps one
 * MutableState<EntryDialog?>. The header buttons and the table rows write to it, and a `when` over
 * it shows the matching dialog, one at a time. Each dialog keeps its own busy, error and input
 * state and runs its network call in a coroutine from rememberCoroutineScope. On success the
 * shared `changed` lambda reloads the list and notifies the caller. The edit buttons follow
 * LocalConnectivity's canEdit.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.CaltetorStatus
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.api.RegattaApiException
import app.caltetor.erg.desktop.cache.RegattaStore
import app.caltetor.erg.desktop.cache.Sourced
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.cancel
import app.caltetor.erg.desktop.resources.entries_add_athlete
import app.caltetor.erg.desktop.resources.entries_add_guest
import app.caltetor.erg.desktop.resources.entries_empty
import app.caltetor.erg.desktop.resources.entries_empty_text
import app.caltetor.erg.desktop.resources.entries_import
import app.caltetor.erg.desktop.resources.entries_title
import app.caltetor.erg.desktop.resources.entry_add
import app.caltetor.erg.desktop.resources.entry_affiliation
import app.caltetor.erg.desktop.resources.entry_athlete
import app.caltetor.erg.desktop.resources.entry_athlete_none
import app.caltetor.erg.desktop.resources.entry_athlete_search
import app.caltetor.erg.desktop.resources.entry_class
import app.caltetor.erg.desktop.resources.entry_edit_title
import app.caltetor.erg.desktop.resources.entry_guest_name
import app.caltetor.erg.desktop.resources.entry_lane
import app.caltetor.erg.desktop.resources.entry_logbook
import app.caltetor.erg.desktop.resources.entry_name
import app.caltetor.erg.desktop.resources.entry_new_athlete_title
import app.caltetor.erg.desktop.resources.entry_new_guest_title
import app.caltetor.erg.desktop.resources.entry_remove
import app.caltetor.erg.desktop.resources.entry_remove_text
import app.caltetor.erg.desktop.resources.entry_remove_title
import app.caltetor.erg.desktop.resources.entry_status
import app.caltetor.erg.desktop.resources.entry_team
import app.caltetor.erg.desktop.resources.entry_team_hint
import app.caltetor.erg.desktop.resources.field_not_a_number
import app.caltetor.erg.desktop.resources.field_required
import app.caltetor.erg.desktop.resources.import_error_line
import app.caltetor.erg.desktop.resources.import_format
import app.caltetor.erg.desktop.resources.import_imported
import app.caltetor.erg.desktop.resources.import_placeholder
import app.caltetor.erg.desktop.resources.import_run
import app.caltetor.erg.desktop.resources.loading
import app.caltetor.erg.desktop.resources.retry
import app.caltetor.erg.desktop.resources.save
import app.caltetor.proto.v1.erg.AthleteOption
import app.caltetor.proto.v1.erg.Entry
import app.caltetor.proto.v1.erg.RegattaRace
import kotlin.comparisons.compareBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** The race's entries, with the sign-up actions. Reloads when the race changes. */
@Composable
fun EntriesPanel(store: RegattaStore, race: RegattaRace, onChanged: () -> Unit) {
    // The same api object is handed to every dialog below, so all of them talk to the store's API.
    val api = store.api
    // canEdit is read once here and passed to the header actions and the table rows, so both
    // follow connectivity.
    val canEdit = LocalConnectivity.current.canEdit
    // Entries come from the store; reloads when the race changes.
    val loaded = rememberLoader(race.id) { store.entries(race.id) }
    ReloadWhenOnline(loaded)
    // Strips the source wrapper for display; the saved-copy line still reads loaded.
    val entries = loaded.map { entriesOf(it) }
    // The state is kept as a MutableState, not only delegated, because EntriesPanelActions and
    // entriesPanelContent get it as a parameter and write to it. `dialog` on the next line is the
    // delegated view used in this function.
    val dialogState = remember { mutableStateOf<EntryDialog?>(null) }
    var dialog by dialogState
    // A race counts as a team race when its race_type is in TEAM_TYPES. This one flag adds the
    // team column to the table and the team field to the form.
    val teams = race.race_type in RaceFormState.TEAM_TYPES
    // Every change to the roster reloads the list and tells the caller.
    val changed = { entries.reload(); onChanged() }

    // The title count uses the loaded list's size once it is ready. While loading, or after a
    // failure, it falls back to the race's own entries number.
    Panel(
        title = stringResource(Res.string.entries_title, entries.ready?.size ?: race.entries),
        actions = { EntriesPanelActions(canEdit, dialogState) },
    ) { entriesPanelContent(loaded, entries, teams, canEdit, dialogState) }

    // Binding the value to `d` lets the Edit and Remove branches smart-cast and read `d.entry`.
    when (val d = dialog) {
        null -> {}
        // Adding an athlete and adding a guest share one form with entry = null. Only
        // EntryDialog.Athlete sets athlete = true, which switches the form to the picker.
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
        // Unlike the other branches, the import callback is `changed` itself and does not clear
        // the dialog. The import dialog stays open after a run, so its imported count can be read.
        EntryDialog.Import -> ImportDialog(
            api = api, race = race, onDismiss = { dialog = null }, onImported = changed,
        )
    }
}

/**
 * Dialog for adding or editing an entry. With [athlete] the entrant is picked from the race's
 * athlete list; otherwise a guest name is typed in.
 */
@Composable
internal fun EntryForm(
    api: RegattaApi,
    race: RegattaRace,
    entry: Entry?,
    athlete: Boolean,
    teams: Boolean,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // Used only when adding a guest. Edits and athlete adds ignore it.
    val guestName = remember { mutableStateOf("") }
    // The athlete chosen from the pick-list. null until the user clicks a row.
    val picked = remember { mutableStateOf<AthleteOption?>(null) }
    // Filter text for the pick-list. It is not part of what gets saved.
    val search = remember { mutableStateOf("") }
    // Prefilled from the entry on edit, blank for an add.
    val affiliation = remember { mutableStateOf(entry?.affiliation.orEmpty()) }
    val classLabel = remember { mutableStateOf(entry?.class_label.orEmpty()) }
    // Logbook id, prefilled on edit. The form shows it as a numeric field.
    val logbook = remember { mutableStateOf(entry?.logbook_id.orEmpty()) }
    // Team number; blank when the entry has none.
    val team = remember { mutableStateOf(entry?.team?.takeIf { it > 0 }?.toString().orEmpty()) }
    // Becomes true on the first save click. The "required" messages appear only after that, so a
    // fresh form starts without errors.
    val tried = remember { mutableStateOf(false) }
    // While true, the fields and the cancel button are disabled, and outside dismiss requests are
    // ignored.
    val busy = remember { mutableStateOf(false) }
    // Holds the last save failure. It is shown as an error line, and a ValidationFailed also feeds
    // per-field messages through `server`.
    val error = remember { mutableStateOf<Throwable?>(null) }
    // The save runs in this scope, which belongs to the dialog's composition.
    val scope = rememberCoroutineScope()

    // The race's athletes, only loaded when the entrant is picked from them.
    val athletes = if (athlete) rememberLoader(race.id) { api.athletes(race.id).athletes } else null

    val failure = error.value
    // Maps server field names to messages. The form looks up guest_name, affiliation, class_label,
    // logbook_id and team. It is empty for any error that is not ValidationFailed.
    val server = (failure as? RegattaApiException.ValidationFailed)?.fieldErrors ?: emptyMap()
    // Only a new entry can lack its entrant, because an edit keeps the existing one. For example,
    // an athlete form with nothing picked, or a guest form whose name is "  " (blank after
    // isBlank), counts as missing.
    val whoMissing = entry == null &&
        (if (athlete) picked.value == null else guestName.value.isBlank())
    // The team must be blank or a non-negative whole number.
    val teamProblem = team.value.isNotBlank() &&
        run { val value = team.value.trim().toIntOrNull(); value == null || value < 0 }

    // Clicking outside or pressing escape goes through dismissUnlessBusy, so the form cannot
    // vanish while a save is in flight.
    AlertDialog(
        onDismissRequest = { dismissUnlessBusy(onDismiss, busy) },
        title = { entryFormTitle(entry, athlete) },
        text = {
            entryFormText(athletes, entry, server, search, picked, tried, guestName, busy,
                affiliation, classLabel, teams, teamProblem, logbook, team, error)
        },
        confirmButton = {
            entryFormSaveButton(entry, whoMissing, teamProblem, scope, athlete, api, race, onSaved, busy, tried, error,
                picked, guestName, affiliation, classLabel, logbook, team)
        },
        dismissButton = { entryFormCancelButton(onDismiss, busy) },
        shape = containerShape,
    )
}

/**
 * The search field over the race's athlete list, then the filtered, scrollable list of names to
 * pick from.
 */
@Composable
internal fun AthletePicker(
    athletes: Loader<List<AthleteOption>>,
    search: String,
    onSearch: (String) -> Unit,
    picked: AthleteOption?,
    onPick: (AthleteOption) -> Unit,
) {
    // The search field shows even while the list is still loading or has failed.
    Field(stringResource(Res.string.entry_athlete_search), search, onSearch, Modifier.fillMaxWidth())
    when (val a = athletes.value) {
        Load.Loading -> Loading(stringResource(Res.string.loading))
        is Load.Failed -> ErrorLine(errorText(a.error))
        is Load.Ready -> {
            // An athlete is shown only if every search word occurs in the name.
            val words = search.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
            // For example, the search " Ann  lee " splits into ["ann", "lee"], and "Lee, Anna"
            // matches because both pieces occur in it, in any order. A blank search gives no
            // words, and all() over nothing is true, so every athlete is shown.
            val shown = a.value.filter { o ->
                words.all { o.name.lowercase().contains(it) }
            }
            LabelText(stringResource(Res.string.entry_athlete))
            if (shown.isEmpty()) {
                MutedText(stringResource(Res.string.entry_athlete_none))
            } else {
                // The list is capped at 240dp high and scrolls inside that box, so a long roster
                // does not stretch the dialog.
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

/**
 * A confirmation dialog that removes one entry, showing its name in the title.
 */
@Composable
internal fun RemoveEntry(
    api: RegattaApi,
    entry: Entry,
    onDismiss: () -> Unit,
    onRemoved: () -> Unit,
) {
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<Throwable?>(null) }
    val scope = rememberCoroutineScope()
    // busy and error are shared with removeEntry and read back here to disable the dialog and show
    // a failure.
    ConfirmDialog(
        title = stringResource(Res.string.entry_remove_title, entry.name),
        text = stringResource(Res.string.entry_remove_text),
        confirm = stringResource(Res.string.entry_remove),
        cancel = stringResource(Res.string.cancel),
        onConfirm = {
            scope.launch {
                // The previous failure is cleared before a retry, so an old message does not stay
                // up during the new attempt.
                error.value = null
                removeEntry(api, entry, onRemoved, busy, error)
            }
        },
        onCancel = onDismiss,
        busy = busy.value,
        error = error.value?.let { errorText(it) },
    )
}

/**
 * 0 stands for "no bad line": ImportDialog shows the line message only when the value is above 0.
 */
fun setErrorLine(errorLine: MutableState<Int>, line: Int) {
    errorLine.value = line
}

private fun importedCount(imported: MutableState<Int?>): Int? = imported.value

/**
 * null hides the imported-count line in ImportDialog.
 */
fun setImportedCount(imported: MutableState<Int?>, count: Int?) {
    imported.value = count
}

/** Opens [target] as the entry dialog, or closes it with null. */
private fun openEntryDialog(dialog: MutableState<EntryDialog?>, target: EntryDialog?) {
    dialog.value = target
}

/** The entries without their source wrapper. */
internal fun entriesOf(sourced: Sourced<List<Entry>>): List<Entry> = sourced.value

/**
 * The three header actions. All are disabled when canEdit is false, and adding an athlete is the
 * primary one.
 */
@Composable
internal fun RowScope.EntriesPanelActions(canEdit: Boolean, dialog: MutableState<EntryDialog?>) {
    SecondaryButton(
        stringResource(Res.string.entries_import),
        { openEntryDialog(dialog, EntryDialog.Import) },
        canEdit,
    )
    SecondaryButton(
        stringResource(Res.string.entries_add_guest),
        { openEntryDialog(dialog, EntryDialog.Guest) },
        canEdit,
    )
    PrimaryButton(
        stringResource(Res.string.entries_add_athlete),
        { openEntryDialog(dialog, EntryDialog.Athlete) },
        canEdit,
    )
}

/**
 * Lane 0 means no lane assigned. The table sort likewise treats lanes that are not above 0 as
 * unassigned.
 */
private fun hasNoLane(entry: Entry) = entry.lane == 0

private fun laneOf(entry: Entry) = entry.lane

private fun nameOf(entry: Entry) = entry.name

/**
 * The entry travels inside the dialog value, so the edit form gets it without a separate selection
 * state.
 */
private fun openEditDialog(entry: Entry, dialog: MutableState<EntryDialog?>) {
    openEntryDialog(dialog, EntryDialog.Edit(entry))
}

private fun openRemoveDialog(entry: Entry, dialog: MutableState<EntryDialog?>) {
    openEntryDialog(dialog, EntryDialog.Remove(entry))
}

/**
 * Takes both loaders: the raw one still carries savedAtMs for the saved-copy line, and the mapped
 * one provides the rows.
 */
@Composable
internal fun ColumnScope.entriesPanelContent(
    loaded: Loader<Sourced<List<Entry>>>,
    entries: Loader<List<Entry>>,
    teams: Boolean,
    canEdit: Boolean,
    dialog: MutableState<EntryDialog?>,
) {
    // A cached list says so, with the age of the copy on the tin.
    loaded.ready?.savedAtMs?.let { SavedCopyLine(it) }
    when (val load = entries.value) {
        Load.Loading -> Loading(stringResource(Res.string.loading))
        is Load.Failed -> {
            ErrorLine(errorText(load.error))
            // Retry reloads the mapped loader through a bound reference.
            SecondaryButton(text = stringResource(Res.string.retry), onClick = entries::reload)
        }
        is Load.Ready -> {
            val rows = load.value
            // A loaded but empty roster gets an explanatory empty state, not an empty table.
            if (rows.isEmpty()) {
                EmptyState(
                    title = stringResource(Res.string.entries_empty),
                    text = stringResource(Res.string.entries_empty_text),
                )
            } else {
                Column {
                    // Header labels paired with their column weights.
                    val columns = buildList {
                        // Weights are relative shares of the row. Without the team column they add
                        // up to 6.8, and with it 7.4. The team column sits just before status.
                        add(stringResource(Res.string.entry_lane) to 0.5f)
                        add(stringResource(Res.string.entry_name) to 2f)
                        add(stringResource(Res.string.entry_affiliation) to 1.4f)
                        add(stringResource(Res.string.entry_class) to 0.9f)
                        add(stringResource(Res.string.entry_logbook) to 1f)
                        if (teams) add(stringResource(Res.string.entry_team) to 0.6f)
                        add(stringResource(Res.string.entry_status) to 1f)
                    }
                    // The pairs are spread into TableHeader's vararg.
                    TableHeader(*columns.toTypedArray(), trailing = 168.dp)
                    // Boolean keys sort false before true, so the groups come out as: other
                    // statuses, then EXCLUDED, then RESERVE. Within a group, lanes go in ascending
                    // order and lanes of 0 or below go last as Int.MAX_VALUE. For example, reserve
                    // lane 1, excluded lane 5, entered lane 3 and entered with no lane sort as:
                    // entered 3, entered unlaned, excluded 5, reserve 1. The sort is stable, so
                    // ties keep their load order.
                    rows.sortedWith(compareBy(
                        { it.status == EntryStatus.RESERVE },
                        { it.status == EntryStatus.EXCLUDED },
                        { it.lane.takeIf { lane -> lane > 0 } ?: Int.MAX_VALUE },
                    )).forEach { entry ->
                        TableRow {
                            // Each row gets canEdit and the dialog state, so its actions can open
                            // the Edit or Remove dialog.
                            EntryRowCells(entry, teams, canEdit, dialog)
                        }
                    }
                }
            }
        }
    }
}

/** Closes the entry dialog, then tells the caller the entries changed. */
private fun dismissDialogFirst(onChanged: () -> Unit, dialog: MutableState<EntryDialog?>) { dialog.value = null; onChanged() }

/** Closes the entry dialog, then tells the caller the entries changed. */
private fun dismissDialogSecond(onChanged: () -> Unit, dialog: MutableState<EntryDialog?>) { dialog.value = null; onChanged() }

/** Closes the entry dialog, then tells the caller the entries changed. */
private fun dismissDialogThird(onChanged: () -> Unit, dialog: MutableState<EntryDialog?>) { dialog.value = null; onChanged() }

/** Dismisses the entry form unless it is busy at the moment of the request. */
internal fun dismissUnlessBusy(onDismiss: () -> Unit, busy: MutableState<Boolean>) { if (!busy.value) onDismiss() }

// Marks the form as submitted and, when it is valid, saves the entry in the background.
private fun entryFormSaveClick(
    whoMissing: Boolean,
    teamProblem: Boolean,
    scope: CoroutineScope,
    tried: MutableState<Boolean>,
    athlete: Boolean,
    entry: Entry?,
    api: RegattaApi,
    race: RegattaRace,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<Throwable?>,
    picked: MutableState<AthleteOption?>,
    guestName: MutableState<String>,
    affiliation: MutableState<String>,
    classLabel: MutableState<String>,
    logbook: MutableState<String>,
    team: MutableState<String>,
) {
    // tried is set before the check, so a refused click still reveals the required and number
    // messages.
    tried.value = true
    // An invalid form sends nothing. The button stays enabled, and the messages explain why
    // nothing happened.
    if (whoMissing || teamProblem) return
    // The save runs off the click handler. EntryFormSaveAction receives every field state along
    // with busy, error and onSaved.
    scope.launch {
        EntryFormSaveAction(
            athlete, entry, api, race, onSaved, busy, error, picked, guestName, affiliation, classLabel,
            logbook, team,
        ).save()
    }
}

/**
 * "Add" for a new entry and "Save" for an edit. Validity does not disable the button. The click
 * does the checking, so the messages can appear.
 */
@Composable
internal fun entryFormSaveButton(
    entry: Entry?,
    whoMissing: Boolean,
    teamProblem: Boolean,
    scope: CoroutineScope,
    athlete: Boolean,
    api: RegattaApi,
    race: RegattaRace,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    tried: MutableState<Boolean>,
    error: MutableState<Throwable?>,
    picked: MutableState<AthleteOption?>,
    guestName: MutableState<String>,
    affiliation: MutableState<String>,
    classLabel: MutableState<String>,
    logbook: MutableState<String>,
    team: MutableState<String>,
) {
    // Only connectivity disables the button. busy is passed through so the button reflects a save
    // in flight.
    PrimaryButton(
        text = stringResource(if (entry == null) Res.string.entry_add else Res.string.save),
        enabled = LocalConnectivity.current.canEdit,
        busy = busy.value,
        onClick = { entryFormSaveClick(whoMissing, teamProblem, scope, tried, athlete, entry, api, race, onSaved, busy, error, picked, guestName, affiliation, classLabel, logbook, team) },
    )
}

/**
 * Disabled while busy, matching dismissUnlessBusy, so neither path closes the form during a save.
 */
@Composable
internal fun entryFormCancelButton(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    SecondaryButton(
        text = stringResource(Res.string.cancel),
        onClick = onDismiss,
        enabled = !busy.value,
    )
}

/**
 * An existing entry always gets the edit title with its name, whatever the athlete flag says.
 */
@Composable
internal fun entryFormTitle(entry: Entry?, athlete: Boolean) {
    Text(
        when {
            entry != null -> stringResource(Res.string.entry_edit_title, entry.name)
            athlete -> stringResource(Res.string.entry_new_athlete_title)
            else -> stringResource(Res.string.entry_new_guest_title)
        },
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * These setters write straight to the form's state. EntryForm reads that state and recomputes
 * whoMissing and teamProblem on the next recomposition.
 */
internal fun entryFormSearchChanged(search: MutableState<String>, value: String) {
    search.value = value
}

internal fun entryFormAthletePicked(picked: MutableState<AthleteOption?>, option: AthleteOption) {
    picked.value = option
}

internal fun entryFormGuestNameChanged(guestName: MutableState<String>, value: String) {
    guestName.value = value
}

internal fun entryFormAffiliationChanged(affiliation: MutableState<String>, value: String) {
    affiliation.value = value
}

internal fun entryFormClassLabelChanged(classLabel: MutableState<String>, value: String) {
    classLabel.value = value
}

internal fun entryFormLogbookChanged(logbook: MutableState<String>, value: String) {
    logbook.value = value
}

internal fun entryFormTeamChanged(team: MutableState<String>, value: String) {
    team.value = value
}

/**
 * The entry form's fields: the athlete picker or the guest name (new entries only), then
 * affiliation, class, logbook and team, each with its server field error under it.
 */
@Composable
internal fun entryFormText(
    athletes: Loader<List<AthleteOption>>?,
    entry: Entry?,
    server: Map<String, String>,
    search: MutableState<String>,
    picked: MutableState<AthleteOption?>,
    tried: MutableState<Boolean>,
    guestName: MutableState<String>,
    busy: MutableState<Boolean>,
    affiliation: MutableState<String>,
    classLabel: MutableState<String>,
    teams: Boolean,
    teamProblem: Boolean,
    logbook: MutableState<String>,
    team: MutableState<String>,
    error: MutableState<Throwable?>,
) {
    // Fields are laid out at least 460dp wide with 12dp between them.
    Column(Modifier.widthIn(min = 460.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // With no athlete loader there is no picker. A new entry falls back to a guest name,
        // and an edit shows nothing, so the entrant carries forward unchanged.
        if (athletes != null) {
            AthletePicker(
                athletes = athletes,
                search = search.value,
                onSearch = { entryFormSearchChanged(search, it) },
                picked = picked.value,
                onPick = { entryFormAthletePicked(picked, it) },
            )
            // A missing athlete is flagged only after a save attempt.
            if (tried.value && picked.value == null) {
                Text(
                    stringResource(Res.string.field_required),
                    style = smallStyle(),
                    color = CaltetorStatus.colors.danger,
                )
            }
        } else if (entry == null) {
            // The local "required" message wins over the server's guest_name message. The server's
            // message shows only once a name is typed.
            Field(
                stringResource(Res.string.entry_guest_name),
                guestName.value,
                { entryFormGuestNameChanged(guestName, it) },
                Modifier.fillMaxWidth(),
                !busy.value,
                if (tried.value && guestName.value.isBlank()) {
                    stringResource(Res.string.field_required)
                } else {
                    server["guest_name"]
                },
            )
        }

        // Affiliation and class share one row, with widths in the ratio 1.4 to 1.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Field(
                stringResource(Res.string.entry_affiliation),
                affiliation.value,
                { entryFormAffiliationChanged(affiliation, it) },
                Modifier.weight(1.4f),
                enabled = !busy.value,
                help = server["affiliation"],
            )
            Field(
                stringResource(Res.string.entry_class),
                classLabel.value,
                { entryFormClassLabelChanged(classLabel, it) },
                Modifier.weight(1f),
                enabled = !busy.value,
                help = server["class_label"],
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The logbook id uses a numeric field, and its server message comes under the
            // logbook_id key.
            Field(
                stringResource(Res.string.entry_logbook),
                logbook.value,
                { entryFormLogbookChanged(logbook, it) },
                Modifier.weight(1.4f),
                enabled = !busy.value,
                help = server["logbook_id"],
                numeric = true,
            )
            // Only a team race asks for the team number.
            if (teams) {
                // A local "not a number" message wins over the server's team message. For example,
                // "-2" or "abc" shows the local one.
                Field(
                    stringResource(Res.string.entry_team),
                    team.value,
                    { entryFormTeamChanged(team, it) },
                    Modifier.weight(1.0f),
                    !busy.value,
                    hint = stringResource(Res.string.entry_team_hint),
                    help = if (teamProblem) stringResource(Res.string.field_not_a_number) else server["team"],
                    numeric = true,
                )
            }
        }
        // The error line shows for any failure, ValidationFailed included, so field messages and
        // this line can appear together.
        error.value?.let { ErrorLine(errorText(it)) }
    }
}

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
    // The pasted import text, one entry per line.
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<Throwable?>(null) }
    // The line reported as bad, where 0 means none. It is cleared as soon as the text is edited.
    val errorLine = remember { mutableStateOf(0) }
    // The count from the last run. null hides the count line.
    val imported = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    // Closing is ignored while an import is in flight.
    DialogScaffold(onClose = { if (!busy.value) onDismiss() }, title = stringResource(Res.string.entries_import),
        content = {
            Column(Modifier.widthIn(min = 520.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                MutedText(stringResource(Res.string.import_format))
                // Each edit resets errorLine to 0, so the bad-line message goes away once the user
                // changes the text.
                Field(stringResource(Res.string.entries_import), text.value, { text.value = it; errorLine.value = 0 }, Modifier.fillMaxWidth(), enabled = !busy.value,
                    placeholder = stringResource(Res.string.import_placeholder),
                    help = if (errorLine.value > 0) stringResource(Res.string.import_error_line, errorLine.value) else null,
                    singleLine = false, minLines = 8)
                // The plural form follows the count, for example one entry against three entries.
                // The count is also passed as the format argument.
                imported.value?.let { MutedText(pluralStringResource(Res.plurals.import_imported, it, it)) }
                error.value?.let { ErrorLine(errorText(it)) }
            }
        },
        dismissButton = { SecondaryButton(stringResource(Res.string.cancel), onDismiss, enabled = !busy.value) },
        confirmButton = { PrimaryButton(stringResource(Res.string.import_run), {
            // importGuests receives every state it reports through: busy, error, imported and
            // errorLine. Confirm is enabled only for non-blank text while the app can edit.
            scope.launch { importGuests(api, race, onImported, busy, error, imported, text, errorLine) }
        },
            enabled = text.value.isNotBlank() && LocalConnectivity.current.canEdit, busy = busy.value) })
}
