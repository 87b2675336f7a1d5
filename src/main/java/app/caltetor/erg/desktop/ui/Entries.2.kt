package app.caltetor.erg.desktop.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.api.RegattaApiException
import app.caltetor.proto.v1.erg.AthleteOption
import app.caltetor.proto.v1.erg.Entry
import app.caltetor.proto.v1.erg.RegattaRace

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
    // These three start empty even when editing, since the entrant is only chosen on add.
    val guestName = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf<AthleteOption?>(null) }
    val search = remember { mutableStateOf("") }
    // Prefilled from the entry on edit, blank for an add.
    val affiliation = remember { mutableStateOf(entry?.affiliation.orEmpty()) }
    val classLabel = remember { mutableStateOf(entry?.class_label.orEmpty()) }
    val logbook = remember { mutableStateOf(entry?.logbook_id.orEmpty()) }
    // Team number; blank when the entry has none.
    val team = remember { mutableStateOf(entry?.team?.takeIf { it > 0 }?.toString().orEmpty()) }
    val tried = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<Throwable?>(null) }
    val scope = rememberCoroutineScope()

    // The race's athletes, only loaded when the entrant is picked from them.
    val athletes = if (athlete) rememberLoader(race.id) { api.athletes(race.id).athletes } else null

    // Read once so this pass uses one snapshot of the error.
    val failure = error.value
    // Only a ValidationFailed error carries per-field messages. Any other failure, or none, gives
    // an empty map.
    val server = (failure as? RegattaApiException.ValidationFailed)?.fieldErrors ?: emptyMap()
    // Only an add needs an entrant. An edit keeps the existing one, so these fields are never
    // checked on edit. In athlete mode an athlete must be picked; otherwise a non-blank guest name
    // is needed.
    val whoMissing = entry == null &&
        (if (athlete) picked.value == null else guestName.value.isBlank())
    // The team must be blank or a non-negative whole number.
    val teamProblem = team.value.isNotBlank() &&
        run { val value = team.value.trim().toIntOrNull(); value == null || value < 0 }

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
