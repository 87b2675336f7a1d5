package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.CaltetorStatus
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.entries_edit
import app.caltetor.erg.desktop.resources.entries_new
import app.caltetor.erg.desktop.resources.entries_save
import app.caltetor.erg.desktop.resources.entry_affiliation
import app.caltetor.erg.desktop.resources.entry_class
import app.caltetor.erg.desktop.resources.entry_guest_name
import app.caltetor.erg.desktop.resources.entry_logbook
import app.caltetor.erg.desktop.resources.entry_team
import app.caltetor.erg.desktop.resources.entry_team_hint
import app.caltetor.erg.desktop.resources.field_not_a_number
import app.caltetor.erg.desktop.resources.field_required
import app.caltetor.proto.v1.erg.AthleteOption
import app.caltetor.proto.v1.erg.Entry
import org.jetbrains.compose.resources.stringResource

/**
 * Dialog that creates an entry in raceId when entry is null, or edits it otherwise. Every field
 * starts from entry, and saving goes through saveEntry.
 */
@Composable
fun EntryForm(
    raceId: String,
    /** The entry being edited, or null to enter a new one. */
    entry: Entry?,
    /** Rosters currently filling the race's class slots. A slot with an unbroken roster auto-approves. */
    rosters: List<Roster>,
    onError: (Throwable) -> Unit,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
) {
    val athletes = rememberCaltetorServerErgController().search
    var search by remember { mutableStateOf("") }

    // The chosen athlete carries only the id the entry names; the display name rides alongside
    // so the chip parses the same way whether it came from the picker or was carried forward
    // from entries already loaded. An attached guest instead types a free-text name of its own.
    var picked by remember {
        mutableStateOf(
            if (entry?.hasAthlete() == true) {
                AthleteOption.newBuilder().setId(entry.athleteId).setDisplayName(entry.displayName).build()
            } else {
                null
            }
        )
    }
    var tried by remember { mutableStateOf(false) }
    // Seeded only for an entry without an athlete, so an athlete entry never starts with its
    // display name typed in as a guest name.
    var guestName by remember { mutableStateOf(entry?.takeUnless { it.hasAthlete() }?.displayName.orEmpty()) }
    var affiliation by remember { mutableStateOf(entry?.affiliation.orEmpty()) }
    var classLabel by remember { mutableStateOf(entry?.classLabel.orEmpty()) }
    var logbook by remember { mutableStateOf(entry?.logbookId?.toString().orEmpty()) }
    var team by remember { mutableStateOf(entry?.team?.toString().orEmpty()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Throwable?>(null) }

    // Field errors come back keyed by wire names such as "guest_name" and "class_label". Each
    // lookup below must use those exact keys.
    val server = fieldErrors(error)
    val teams = rosters.isNotEmpty()
    // A blank team is allowed and means none. " 3 " passes because it is trimmed, while "3a"
    // fails. This check takes the place of the server's team error.
    val teamProblem = team.isNotBlank() && team.trim().toIntOrNull() == null

    FormDialog(
        title = stringResource(if (entry == null) Res.string.entries_new else Res.string.entries_edit),
        primary = stringResource(Res.string.entries_save),
        primaryEnabled = (picked != null || guestName.isNotBlank()) && !tried,
        busy = busy,
        problem = error,
        onCancel = onDismiss,
        onPrimary = {
            tried = true
            val chosen = picked
            // Sending a name alongside a pick turns the entry into a guest instead of the athlete.
            val guest = if (chosen == null) guestName.trim() else ""
            if (chosen != null || guest.isNotEmpty()) tried = false else {
                busy = true
                // Clearing the last failure first keeps stale field errors from showing beside the
                // new attempt.
                error = null
                raceId.saveEntry(
                    entry,
                    chosen?.id.orEmpty(),
                    guest,
                    affiliation.trim(),
                    classLabel.trim(),
                    logbook.trim(),
                    team.trim(),
                ) { busy = false }
                    .fold({
                        // The caller is told before the dialog closes, so it can refresh with the
                        // saved entry.
                        onSaved()
                        onDismiss()
                    }, { e ->
                        error = e
                        // On failure the dialog stays open with every input kept, and the fields
                        // become editable again.
                        busy = false
                    })
            }
        },
    ) {
        Column(Modifier.widthIn(min = 460.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // With no search loader there is no picker. A new entry falls back to a guest name,
            // and an edit shows nothing, so picked carries forward unchanged.
            if (athletes != null) {
                AthletePicker(
                    loader = athletes,
                    search = search,
                    onSearch = { search = it },
                    picked = picked,
                    onPick = { picked = it },
                )
                // Shown only after a save attempt, so an empty form opens without errors.
                if (tried && picked == null) {
                    Text(
                        stringResource(Res.string.field_required),
                        style = smallStyle(),
                        color = CaltetorStatus.colors.danger,
                    )
                }
            } else if (entry == null) {
                // No match input has been wired up, so the athlete this entry names can only carry
                // forward — fine when editing, meaningless as the start of an entry.
                Field(
                    stringResource(Res.string.entry_guest_name),
                    guestName,
                    { guestName = it },
                    Modifier.fillMaxWidth(),
                    !busy,
                    if (tried && guestName.isBlank()) stringResource(Res.string.field_required) else server["guest_name"],
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Field(
                    stringResource(Res.string.entry_affiliation),
                    affiliation,
                    { affiliation = it },
                    Modifier.weight(1.4f),
                    enabled = !busy,
                    help = server["affiliation"],
                )
                Field(
                    stringResource(Res.string.entry_class),
                    classLabel,
                    { classLabel = it },
                    Modifier.weight(1f),
                    enabled = !busy,
                    help = server["class_label"],
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Field(
                    stringResource(Res.string.entry_logbook),
                    logbook,
                    { logbook = it },
                    Modifier.weight(1.4f),
                    enabled = !busy,
                    help = server["logbook_id"],
                    numeric = true,
                )
                // Only a team class has a roster to lock in; elsewhere this field has no meaning.
                if (teams) {
                    Field(
                        stringResource(Res.string.entry_team),
                        team,
                        { team = it },
                        Modifier.weight(1.0f),
                        !busy,
                        hint = stringResource(Res.string.entry_team_hint),
                        help = if (teamProblem) stringResource(Res.string.field_not_a_number) else server["team"],
                        numeric = true,
                    )
                }
            }
            // Whole-form failure text, shown in addition to the per-field help.
            error?.let { ErrorLine(errorText(it)) }
        }
    }
}
