/*
 * Shows one regatta loaded from the store and runs the actions on it. A loader keyed by store and
 * id fetches the regatta and reloads when the app comes back online; its Loading, Failed or Ready
 * state decides what is drawn. Local flags for busy, errors, confirm-delete and editing are keyed
 * by id, so opening another regatta starts them fresh. Editing, the public switch, deleting and
 * adding a race all need connectivity's canEdit; the projector does not. After a change the pane
 * reloads its own loader and calls back so the parent can refresh the list.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.core.racecontrol.ergRaceStepLabel
import app.caltetor.erg.desktop.cache.RegattaStore
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.cancel
import app.caltetor.erg.desktop.resources.edit
import app.caltetor.erg.desktop.resources.loading
import app.caltetor.erg.desktop.resources.regatta_delete
import app.caltetor.erg.desktop.resources.regatta_delete_text
import app.caltetor.erg.desktop.resources.regatta_delete_title
import app.caltetor.erg.desktop.resources.regatta_no_races
import app.caltetor.erg.desktop.resources.regatta_projector
import app.caltetor.erg.desktop.resources.regatta_public
import app.caltetor.erg.desktop.resources.regatta_race_new
import app.caltetor.erg.desktop.resources.regatta_races
import app.caltetor.erg.desktop.resources.retry
import app.caltetor.erg.desktop.resources.schedule_entries
import app.caltetor.erg.desktop.resources.schedule_length
import app.caltetor.erg.desktop.resources.schedule_race
import app.caltetor.erg.desktop.resources.schedule_start
import app.caltetor.erg.desktop.resources.schedule_step
import app.caltetor.erg.desktop.resources.schedule_type
import app.caltetor.proto.v1.erg.Regatta
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * One regatta: its details (with the saved-copy line when it comes from the cache), the schedule of
 * its races, edit, the public toggle, delete and the projector.
 */
@Composable
fun RegattaPane(
    store: RegattaStore,
    id: String,
    onChanged: () -> Unit,
    onDeleted: () -> Unit,
    onOpenRace: (String) -> Unit,
    onNewRace: () -> Unit,
    onProjector: (Regatta) -> Unit,
) {
    // Keyed by both store and id, so a different regatta id gives a fresh loader.
    val loader = rememberLoader(store, id) { store.regatta(id) }
    val scope = rememberCoroutineScope()
    // Read from the composition local. Going offline disables every editing control on the next
    // recomposition.
    val canEdit = LocalConnectivity.current.canEdit
    // One busy flag serves both the visibility toggle and the delete dialog, so either action in
    // flight blocks the switch and marks the dialog busy.
    val busy = remember(id) { mutableStateOf(false) }
    val error = remember(id) { mutableStateOf<Throwable?>(null) }
    val confirmDelete = remember(id) { mutableStateOf(false) }
    val deleteError = remember(id) { mutableStateOf<Throwable?>(null) }
    // Only this flag is a delegate. The others stay MutableState because they are passed whole to
    // the helper functions, which write to them.
    var editing by remember(id) { mutableStateOf(false) }
    ReloadWhenOnline(loader)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (val load = loader.value) {
            Load.Loading -> Loading(stringResource(Res.string.loading))
            is Load.Failed -> {
                // The retry button calls the same reload used after online reconnection.
                ErrorLine(errorText(load.error))
                SecondaryButton(stringResource(Res.string.retry), loader::reload)
            }
            is Load.Ready -> {
                // load.value is the Sourced wrapper; its value is the regatta and its savedAtMs
                // marks a cached copy.
                val regatta = load.value.value
                Text(regatta.name, style = MaterialTheme.typography.titleLarge)
                // Blank parts are dropped before joining. With no location only the date shows,
                // with no trailing separator; with neither, the line is empty.
                MutedText(
                    listOf(Dates.showIsoDate(regatta.start_date), regatta.location)
                        .filter { it.isNotBlank() }
                        .joinToString(" \u00b7 "),
                )
                // Shown only when savedAtMs is set, that is, when the data came from the saved
                // copy.
                load.value.savedAtMs?.let { SavedCopyLine(it) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    SecondaryButton(stringResource(Res.string.edit), { editing = true }, enabled = canEdit)
                    // The switch shows regatta.public_. Its new checked value is not used;
                    // updateRegattaVisibility gets the whole regatta instead.
                    Switch(regatta.public_, {
                        scope.launch { updateRegattaVisibility(regatta, store.api, busy, error, loader, onChanged) }
                    }, enabled = canEdit && !busy.value)
                    Text(stringResource(Res.string.regatta_public), style = bodyStyle())
                    SecondaryButton(stringResource(Res.string.regatta_projector), { onProjector(regatta) })
                    // Clears any earlier delete error first, so a reopened confirm dialog starts
                    // without a stale message.
                    GhostButton(stringResource(Res.string.regatta_delete), {
                        deleteError.value = null
                        confirmDelete.value = true
                    }, enabled = canEdit, danger = true)
                }
                // Only the visibility update writes this error. Delete failures show inside the
                // confirm dialog instead.
                error.value?.let { ErrorLine(errorText(it)) }
                Panel(stringResource(Res.string.regatta_races), actions = {
                    PrimaryButton(stringResource(Res.string.regatta_race_new), onNewRace, enabled = canEdit)
                }) {
                    if (regatta.races.isEmpty()) MutedText(stringResource(Res.string.regatta_no_races))
                    else Column {
                        // The header weights must match the cell weights in each row, or the
                        // columns will not line up.
                        TableHeader(
                            (stringResource(Res.string.schedule_start) to 1.6f),
                            (stringResource(Res.string.schedule_race) to 2.0f),
                            (stringResource(Res.string.schedule_type) to 1.3f),
                            (stringResource(Res.string.schedule_length) to 1.1f),
                            (stringResource(Res.string.schedule_step) to 1.3f),
                            (stringResource(Res.string.schedule_entries) to 0.8f),
                        )
                        regatta.races.forEach { race ->
                            TableRow(onClick = { onOpenRace(race.id) }) {
                                Cell(Dates.showInstant(race.scheduled_at), 1.6f, mono = true)
                                Cell(race.name, 2.0f, bold = true)
                                Cell(raceTypeLabel(race.race_type), 1.3f, muted = true)
                                Cell(lengthLabel(race.duration_type, race.duration_value), 1.1f, mono = true)
                                // The step is a badge, not a Cell, so it is wrapped in a Row that
                                // carries the same 1.3 weight.
                                Row(Modifier.weight(1.3f)) { Badge(ergRaceStepLabel(race.step), stepColor(race.step)) }
                                Cell(race.entries.toString(), 0.8f, mono = true)
                            }
                        }
                    }
                }
                RegattaDisplayLinks(store.api, regatta.id)
                if (editing) {
                    // Passes no clubs, so the dialog shows no club select and its club stays null.
                    RegattaDialog(store.api, regatta, emptyList(), { editing = false }) {
                        // The dialog is closed first; then the pane reloads its own data and
                        // onChanged lets the parent refresh the regatta list.
                        editing = false
                        loader.reload()
                        onChanged()
                    }
                }
                if (confirmDelete.value) {
                    // The title includes the regatta's name. Busy and deleteError come from this
                    // pane's state, so the dialog shows progress and failure.
                    ConfirmDialog(
                        title = stringResource(Res.string.regatta_delete_title, regatta.name),
                        text = stringResource(Res.string.regatta_delete_text),
                        confirm = stringResource(Res.string.regatta_delete),
                        cancel = stringResource(Res.string.cancel),
                        onConfirm = {
                            scope.launch {
                                // Receives the state holders and the loader, so it can set busy,
                                // close the dialog, record a failure, and then call onDeleted.
                                removeRegatta(
                                    regatta,
                                    store.api,
                                    busy,
                                    confirmDelete,
                                    deleteError,
                                    loader,
                                    onDeleted,
                                )
                            }
                        },
                        onCancel = { confirmDelete.value = false },
                        busy = busy.value,
                        error = deleteError.value?.let { errorText(it) },
                    )
                }
            }
        }
    }
}
