/*
 * Renders one entry as weighted cells inside the caller's row, followed by a status badge and two
 * action buttons. The buttons don't act directly; they set the shared dialog state to an Edit or
 * Remove request carrying this entry, and the caller shows the dialog.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.edit
import app.caltetor.erg.desktop.resources.entry_no_lane
import app.caltetor.erg.desktop.resources.entry_remove
import app.caltetor.proto.v1.erg.Entry
import org.jetbrains.compose.resources.stringResource

// Cells of one entry's table row: lane, name, affiliation, class, logbook, optional team, status and actions.
@Composable
internal fun RowScope.EntryRowCells(
  entry: Entry,
  teams: Boolean,
  canEdit: Boolean,
  dialog: MutableState<EntryDialog?>,
) {
  // A lane above zero prints as its number, so lane 3 shows "3"; zero or less shows the localized
  // no-lane label.
  val laneText = if (entry.lane > 0) entry.lane.toString() else stringResource(Res.string.entry_no_lane)
  // The cell is dimmed only when the lane is exactly zero.
  Cell(laneText, weight = 0.5f, mono = true, bold = false, muted = entry.lane == 0)
  Cell(entry.name, weight = 2.0f, mono = false, bold = true, muted = false)
  Cell(entry.affiliation, weight = 1.4f, mono = false, bold = false, muted = true)
  Cell(entry.class_label, weight = 0.9f, mono = false, bold = false, muted = true)
  Cell(entry.logbook_id, weight = 1.0f, mono = true, bold = false, muted = true)
  // The team column exists only when teams is true; a team of zero or less leaves the cell blank.
  if (teams) {
    Cell(if (entry.team > 0) entry.team.toString() else "", weight = 0.6f, mono = true, bold = false, muted = false)
  }
  // Weight 1 gives the badge a flexible share beside the other weighted cells.
  Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    Badge(entryStatusLabel(entry.status), entryStatusColor(entry.status))
  }
  // The row is at least 168 dp wide and right-aligned; when canEdit is false, both buttons are
  // disabled and never set the dialog.
  Row(Modifier.widthIn(min = 168.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
    GhostButton(stringResource(Res.string.edit), { dialog.value = EntryDialog.Edit(entry) }, enabled = canEdit)
    GhostButton(stringResource(Res.string.entry_remove), { dialog.value = EntryDialog.Remove(entry) }, enabled = canEdit, danger = true)
  }
}
