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
private fun entryFormSaveClick(whoMissing: Boolean, teamProblem: Boolean, scope: CoroutineScope, tried: MutableState<Boolean>, athlete: Boolean, entry: Entry?, api: RegattaApi, race: RegattaRace, onSaved: () -> Unit, busy: MutableState<Boolean>, error: MutableState<String?>, picked: MutableState<AthleteOption?>, guestName: MutableState<String>, affiliation: MutableState<String>, classLabel: MutableState<String>, logbook: MutableState<String>, team: MutableState<String>) {
    // Set before the validity check so that a blocked save still marks the form as submitted and
    // its problems can be shown.
    setTried(tried, true)
    // No request is sent until a participant is chosen and the team value has no problem.
    if (whoMissing || teamProblem) return
    scope.launch {
        busy.value = true
        // Drops the previous failure so it does not remain visible during a retry.
        error.value = null
        try {
            if (athlete) {
                val input = input(entry, race, onSaved, busy, picked, logbook)
                // An existing entry means the form is editing, so it updates instead of creating.
                if (entry != null) api.updateEntry(input) else api.createEntry(input)
            } else {
                val input = input(entry, race, onSaved, busy, guestName, affiliation, classLabel, logbook, team)
                if (entry != null) api.updateEntry(input) else api.createEntry(input)
            }
            // Runs only when the create or update call returned without throwing.
            onSaved()
        } catch (e: Exception) {
            // Exception.message is nullable, so a failure without a message leaves the error
            // empty.
            error.value = e.message
        } finally {
            // Cleared on success and on failure alike; otherwise the button would keep loading and
            // cancel would stay disabled.
            busy.value = false
        }
    }
}

@Composable
private fun entryFormSaveButton(entry: Entry?, whoMissing: Boolean, teamProblem: Boolean, scope: CoroutineScope, athlete: Boolean, api: RegattaApi, race: RegattaRace, onSaved: () -> Unit, busy: MutableState<Boolean>, tried: MutableState<Boolean>, error: MutableState<String?>, picked: MutableState<AthleteOption?>, guestName: MutableState<String>, affiliation: MutableState<String>, classLabel: MutableState<String>, logbook: MutableState<String>, team: MutableState<String>) {
    PrimaryButton(
        text = stringResource(if (entry == null) Res.string.entry_add else Res.string.save),
        enabled = LocalConnectivity.current.canEdit,
        busy = isBusy(busy),
        onClick = { entryFormSaveClick(whoMissing, teamProblem, scope, tried, athlete, entry, api, race, onSaved, busy, error, picked, guestName, affiliation, classLabel, logbook, team) },
    )
}

@Composable
private fun entryFormCancelButton(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    // Disabled while a save runs, so the form cannot be dismissed in the middle of a request.
    SecondaryButton(
        text = stringResource(Res.string.cancel),
        onClick = onDismiss,
        enabled = !isBusy(busy),
    )
}

@Composable
private fun entryFormTitle(entry: Entry?, athlete: Boolean) {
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

private fun entryFormSearchChanged(search: MutableState<String>, value: String) {
    setSearch(search, value)
}

private fun entryFormAthletePicked(picked: MutableState<AthleteOption?>, option: AthleteOption) {
    setPicked(picked, option)
}

private fun entryFormGuestNameChanged(guestName: MutableState<String>, value: String) {
    setGuestName(guestName, value)
}

private fun entryFormAffiliationChanged(affiliation: MutableState<String>, value: String) {
    setAffiliation(affiliation, value)
}

private fun entryFormClassLabelChanged(classLabel: MutableState<String>, value: String) {
    setClassLabel(classLabel, value)
}

private fun entryFormLogbookChanged(logbook: MutableState<String>, value: String) {
    setLogbook(logbook, value)
}

private fun entryFormTeamChanged(team: MutableState<String>, value: String) {
    setTeam(team, value)
}
