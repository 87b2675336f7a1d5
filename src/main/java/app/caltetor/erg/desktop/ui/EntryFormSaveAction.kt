/*
 * Builds an EntryInput from the form's state and sends it to the regatta API, creating an entry in
 * the race when none is given and otherwise updating that entry. busy is set and the old error
 * cleared first. A failure is stored in error rather than thrown, busy is always reset, and
 * onSaved runs only on success.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.MutableState

import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.proto.v1.erg.AthleteOption
import app.caltetor.proto.v1.erg.Entry
import app.caltetor.proto.v1.erg.EntryInput
import app.caltetor.proto.v1.erg.RegattaRace

internal class EntryFormSaveAction(
  private val athlete: Boolean,
  private val entry: Entry?,
  private val api: RegattaApi,
  private val race: RegattaRace,
  private val onSaved: () -> Unit,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<Throwable?>,
  private val picked: MutableState<AthleteOption?>,
  private val guestName: MutableState<String>,
  private val affiliation: MutableState<String>,
  private val classLabel: MutableState<String>,
  private val logbook: MutableState<String>,
  private val team: MutableState<String>,
) {
  suspend fun save() {
    busy.value = true
    error.value = null
    val p = picked.value
    val chosenUserId = p?.user_id ?: ""
    // Athlete entries send an empty name and guest entries the trimmed guest name; with no athlete
    // picked, the user id is empty.
    val name = if (athlete) "" else guestName.value.trim()
    // Team text that is blank or not an integer, such as "A", is sent as 0.
    val input = EntryInput(
      chosenUserId,
      name,
      affiliation.value.trim(),
      classLabel.value.trim(),
      logbook.value.trim(),
      team.value.trim().toIntOrNull() ?: 0,
    )
    try {
      // A new entry is created; an existing one is updated in place.
      if (entry == null) {
        api.createEntry(race.id, input)
      } else {
        api.updateEntry(entry.id, input)
      }
      onSaved()
    } catch (e: Exception) {
      error.value = e
    } finally {
      busy.value = false
    }
  }
}
