/*
 * Builds the create-or-edit form for a regatta and hands it to a save routine. Each field lives in
 * its own remembered state, seeded from the given regatta, or empty when creating. The save button
 * launches saveRegatta with the state holders themselves, not their values, so it sees the form as
 * it is at click time and can write back to busy and error. When error holds a ValidationFailed,
 * its fieldErrors map is keyed by field name and each entry is routed to the matching input.
 * toInput turns an existing regatta into an input with an empty club string.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.api.RegattaApiException
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.cancel
import app.caltetor.erg.desktop.resources.regatta_club
import app.caltetor.erg.desktop.resources.regatta_date
import app.caltetor.erg.desktop.resources.regatta_edit
import app.caltetor.erg.desktop.resources.regatta_location
import app.caltetor.erg.desktop.resources.regatta_name
import app.caltetor.erg.desktop.resources.regatta_new
import app.caltetor.erg.desktop.resources.regatta_public
import app.caltetor.erg.desktop.resources.save
import app.caltetor.proto.v1.erg.Regatta
import app.caltetor.proto.v1.erg.RegattaInput
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Creates a regatta ([regatta] null) or edits one: name, date, location, club (one of [clubs]) and
 * public. The server's field errors show under their fields.
 */
@Composable
fun RegattaDialog(
    api: RegattaApi,
    regatta: Regatta?,
    clubs: List<String>,
    onDismiss: () -> Unit,
    onSaved: (Regatta) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(regatta?.name.orEmpty()) }
    // For an edit, start_date is formatted by Dates.showIsoDate. For a new regatta the field
    // starts as an empty string.
    val date = remember { mutableStateOf(regatta?.let { Dates.showIsoDate(it.start_date) }.orEmpty()) }
    val location = remember { mutableStateOf(regatta?.location.orEmpty()) }
    // Preselects the first club. This is null when clubs is empty, which RegattaPane always passes
    // for edits.
    val club = remember { mutableStateOf(clubs.firstOrNull()) }
    val isPublic = remember { mutableStateOf(regatta?.public_ ?: false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<Throwable?>(null) }
    // Recomputed on every recomposition. The map is empty unless the last error is a
    // ValidationFailed; then keys such as "start_date" put the message under that field.
    val fields = (error.value as? RegattaApiException.ValidationFailed)?.fieldErrors.orEmpty()
    // While a save is in flight, the close request is ignored and the cancel button is disabled,
    // so the dialog cannot vanish mid-save.
    DialogScaffold(
        onClose = { if (!busy.value) onDismiss() },
        title = stringResource(if (regatta == null) Res.string.regatta_new else Res.string.regatta_edit),
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(stringResource(Res.string.regatta_name), name.value, { name.value = it }, help = fields["name"])
                Field(
                    stringResource(Res.string.regatta_date),
                    date.value,
                    { date.value = it },
                    help = fields["start_date"],
                )
                Field(
                    stringResource(Res.string.regatta_location),
                    location.value,
                    { location.value = it },
                    help = fields["location"],
                )
                // The regatta message has no club, so an edit offers no clubs and keeps the club.
                if (clubs.isNotEmpty()) {
                    Select(
                        stringResource(Res.string.regatta_club),
                        clubs.map { it to it },
                        club.value,
                        { club.value = it },
                    )
                }
                // The club error has its own line, outside the clubs check, so it shows even when
                // no select is offered.
                fields["club"]?.let { ErrorLine(it) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(isPublic.value, { isPublic.value = it })
                    Text(stringResource(Res.string.regatta_public), style = bodyStyle())
                }
                // Any error, a validation failure included, also appears here as a general line
                // below the form.
                error.value?.let { ErrorLine(errorText(it)) }
            }
        },
        dismissButton = { SecondaryButton(stringResource(Res.string.cancel), onDismiss, enabled = !busy.value) },
        confirmButton = {
            PrimaryButton(stringResource(Res.string.save), {
                // The coroutine runs in the dialog's composition scope.
                scope.launch { saveRegatta(regatta, api, name, date, location, club, isPublic, busy, error, onSaved) }
            }, busy = busy.value)
        },
    )
}

/** The regatta as an update that changes nothing; the club stays as it is (the message has none). */
internal fun Regatta.toInput(): RegattaInput = RegattaInput(name, start_date, location, "", public_)
