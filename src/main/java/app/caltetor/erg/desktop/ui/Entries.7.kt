package app.caltetor.erg.desktop.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.cancel
import app.caltetor.erg.desktop.resources.entry_add
import app.caltetor.erg.desktop.resources.entry_edit_title
import app.caltetor.erg.desktop.resources.entry_new_athlete_title
import app.caltetor.erg.desktop.resources.entry_new_guest_title
import app.caltetor.erg.desktop.resources.save
import app.caltetor.proto.v1.erg.AthleteOption
import app.caltetor.proto.v1.erg.Entry
import app.caltetor.proto.v1.erg.RegattaRace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Marks the form as submitted and, when it is valid, saves the entry in the background.
private fun entryFormSaveClick(whoMissing: Boolean, teamProblem: Boolean, scope: CoroutineScope, tried: MutableState<Boolean>, athlete: Boolean, entry: Entry?, api: RegattaApi, race: RegattaRace, onSaved: () -> Unit, busy: MutableState<Boolean>, error: MutableState<Throwable?>, picked: MutableState<AthleteOption?>, guestName: MutableState<String>, affiliation: MutableState<String>, classLabel: MutableState<String>, logbook: MutableState<String>, team: MutableState<String>) {
    // Set before the validity check so that a blocked save still marks the form as submitted and
    // its problems can be shown.
    tried.value = true
    // No request is sent until a participant is chosen and the team value has no problem.
    if (whoMissing || teamProblem) return
    scope.launch {
        EntryFormSaveAction(athlete, entry, api, race, onSaved, busy, error, picked, guestName, affiliation, classLabel, logbook, team).save()
    }
}

@Composable
internal fun entryFormSaveButton(entry: Entry?, whoMissing: Boolean, teamProblem: Boolean, scope: CoroutineScope, athlete: Boolean, api: RegattaApi, race: RegattaRace, onSaved: () -> Unit, busy: MutableState<Boolean>, tried: MutableState<Boolean>, error: MutableState<Throwable?>, picked: MutableState<AthleteOption?>, guestName: MutableState<String>, affiliation: MutableState<String>, classLabel: MutableState<String>, logbook: MutableState<String>, team: MutableState<String>) {
    PrimaryButton(
        text = stringResource(if (entry == null) Res.string.entry_add else Res.string.save),
        enabled = LocalConnectivity.current.canEdit,
        busy = busy.value,
        onClick = { entryFormSaveClick(whoMissing, teamProblem, scope, tried, athlete, entry, api, race, onSaved, busy, error, picked, guestName, affiliation, classLabel, logbook, team) },
    )
}

@Composable
internal fun entryFormCancelButton(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    // Disabled while a save runs, so the form cannot be dismissed in the middle of a request.
    SecondaryButton(
        text = stringResource(Res.string.cancel),
        onClick = onDismiss,
        enabled = !busy.value,
    )
}

@Composable
internal fun entryFormTitle(entry: Entry?, athlete: Boolean) {
    Text(
        when {
            // When editing, the title names the entry being changed.
            entry != null -> stringResource(Res.string.entry_edit_title, entry.name)
            athlete -> stringResource(Res.string.entry_new_athlete_title)
            else -> stringResource(Res.string.entry_new_guest_title)
        },
        style = MaterialTheme.typography.titleMedium,
    )
}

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
