package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.CaltetorStatus
import app.caltetor.erg.desktop.resources.Res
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
            // Shown only after a save attempt, so an empty form opens without errors.
            if (tried.value && picked.value == null) {
                Text(
                    stringResource(Res.string.field_required),
                    style = smallStyle(),
                    color = CaltetorStatus.colors.danger,
                )
            }
        } else if (entry == null) {
            Field(
                stringResource(Res.string.entry_guest_name),
                guestName.value,
                { entryFormGuestNameChanged(guestName, it) },
                Modifier.fillMaxWidth(),
                !busy.value,
                if (tried.value && guestName.value.isBlank()) stringResource(Res.string.field_required) else server["guest_name"],
            )
        }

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
        // Whole-form failure text, shown in addition to the per-field help.
        error.value?.let { ErrorLine(errorText(it)) }
    }
}
