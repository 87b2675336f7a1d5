package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import app.caltetor.erg.desktop.cache.Sourced
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.entries_empty
import app.caltetor.erg.desktop.resources.entries_empty_text
import app.caltetor.erg.desktop.resources.entry_affiliation
import app.caltetor.erg.desktop.resources.entry_class
import app.caltetor.erg.desktop.resources.entry_lane
import app.caltetor.erg.desktop.resources.entry_logbook
import app.caltetor.erg.desktop.resources.entry_name
import app.caltetor.erg.desktop.resources.entry_status
import app.caltetor.erg.desktop.resources.entry_team
import app.caltetor.erg.desktop.resources.loading
import app.caltetor.erg.desktop.resources.retry
import app.caltetor.proto.v1.erg.Entry
import kotlin.comparisons.compareBy
import org.jetbrains.compose.resources.stringResource

/**
 * Draws the panel body for each state of entries. The saved-copy line comes from loaded, a
 * separate loader, and shows above every state.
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
            SecondaryButton(text = stringResource(Res.string.retry), onClick = entries::reload)
        }
        is Load.Ready -> {
            val rows = load.value
            // An empty list shows the empty state instead of a header with no rows.
            if (rows.isEmpty()) {
                EmptyState(
                    title = stringResource(Res.string.entries_empty),
                    text = stringResource(Res.string.entries_empty_text),
                )
            } else {
                Column {
                    // Header labels paired with their column weights.
                    val columns = buildList {
                        add(stringResource(Res.string.entry_lane) to 0.5f)
                        add(stringResource(Res.string.entry_name) to 2f)
                        add(stringResource(Res.string.entry_affiliation) to 1.4f)
                        add(stringResource(Res.string.entry_class) to 0.9f)
                        add(stringResource(Res.string.entry_logbook) to 1f)
                        // The team column exists only when teams is true, and the same flag goes
                        // to every row.
                        if (teams) add(stringResource(Res.string.entry_team) to 0.6f)
                        add(stringResource(Res.string.entry_status) to 1f)
                    }
                    TableHeader(*columns.toTypedArray(), trailing = 168.dp)
                    // Booleans sort false first, so active rows lead, then disqualified or
                    // removed ones, then those that did not start. Within each group lanes ascend, and a lane of zero or below goes
                    // last: lanes 3, 0, 1 come out as 1, 3, 0. The sort is stable, so ties keep
                    // their loaded order.
                    rows.sortedWith(compareBy(
                        { it.status == EntryStatus.DNS },
                        { it.status == EntryStatus.DQ || it.status == EntryStatus.KICKED },
                        { it.lane.takeIf { lane -> lane > 0 } ?: Int.MAX_VALUE },
                    )).forEach { entry ->
                        TableRow {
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
