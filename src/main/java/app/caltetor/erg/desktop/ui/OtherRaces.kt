/*
 * Shows the races that no regatta owns as a clickable table, and hands the clicked race to onOpen.
 * The pane runs racesOutsideRegattas through rememberLoader and draws whichever Load state it
 * holds: a loading line, an error with a retry, or the table. The list is built by fetching every
 * race and the races of every regatta, then keeping only the races whose id no regatta lists.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.core.auth.AuthSession
import app.caltetor.core.racecontrol.ergRaceStepLabel
import app.caltetor.core.racecontrol.ergRaces
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.loading
import app.caltetor.erg.desktop.resources.other_races_empty
import app.caltetor.erg.desktop.resources.other_races_empty_text
import app.caltetor.erg.desktop.resources.other_races_text
import app.caltetor.erg.desktop.resources.other_races_title
import app.caltetor.erg.desktop.resources.retry
import app.caltetor.erg.desktop.resources.schedule_code
import app.caltetor.erg.desktop.resources.schedule_entries
import app.caltetor.erg.desktop.resources.schedule_length
import app.caltetor.erg.desktop.resources.schedule_race
import app.caltetor.erg.desktop.resources.schedule_start
import app.caltetor.erg.desktop.resources.schedule_step
import app.caltetor.erg.desktop.resources.schedule_type
import app.caltetor.proto.v1.erg.RaceSummary
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.jetbrains.compose.resources.stringResource

/** "Other races": every race NOT attached to a regatta. */
@Composable
fun OtherRacesPane(session: AuthSession, api: RegattaApi, onOpen: (RaceSummary) -> Unit) {
    // load.value is read below and matched against the three Load states; reload on the same
    // object re-runs this fetch.
    val load = rememberLoader(session) { racesOutsideRegattas(session, api) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(Res.string.other_races_title), style = MaterialTheme.typography.titleLarge)
        MutedText(stringResource(Res.string.other_races_text))
        // Binding the value to l lets the smart cast reach l.error and l.value inside each branch.
        when (val l = load.value) {
            Load.Loading -> Loading(stringResource(Res.string.loading))
            is Load.Failed -> {
                ErrorLine(errorText(l.error))
                // Retry re-runs the same loader through reload instead of rebuilding the pane.
                SecondaryButton(stringResource(Res.string.retry), load::reload)
            }
            is Load.Ready -> Panel {
                // An empty list means the fetch succeeded but every race belongs to some regatta,
                // or there are no races at all, so a message is shown instead of a bare header.
                if (l.value.isEmpty()) {
                    EmptyState(stringResource(Res.string.other_races_empty), stringResource(Res.string.other_races_empty_text))
                } else Column {
                    // These header weights must match the weights of the cells in each row (1.2,
                    // 2.4, 1.3, 1.1, 1.3, 0.8, 0.8) so the columns line up; changing one means
                    // changing the other.
                    TableHeader(
                        (stringResource(Res.string.schedule_start) to 1.2f),
                        (stringResource(Res.string.schedule_race) to 2.4f),
                        (stringResource(Res.string.schedule_type) to 1.3f),
                        (stringResource(Res.string.schedule_length) to 1.1f),
                        (stringResource(Res.string.schedule_step) to 1.3f),
                        (stringResource(Res.string.schedule_entries) to 0.8f),
                        (stringResource(Res.string.schedule_code) to 0.8f),
                    )
                    l.value.forEach { race ->
                        TableRow(onClick = { onOpen(race) }) {
                            Cell(Dates.showInstant(race.scheduled_at), 1.2f, mono = true)
                            Cell(race.name, 2.4f, bold = true)
                            Cell(raceTypeLabel(race.race_type), 1.3f, muted = true)
                            Cell(lengthLabel(race.duration_type, race.duration_value), 1.1f, mono = true)
                            // The step column holds a Badge rather than a Cell, so it is wrapped
                            // in a Row with the same 1.3 weight as its header.
                            Row(Modifier.weight(1.3f)) {
                                Badge(ergRaceStepLabel(race.step), stepColor(race.step))
                            }
                            Cell(race.entries.toString(), 0.8f, mono = true)
                            Cell(race.code, 0.8f, mono = true, muted = true)
                        }
                    }
                }
            }
        }
    }
}

/** The cross-domain race list minus every race some regatta owns. Two independent calls, so
 *  they run in parallel. */
private suspend fun racesOutsideRegattas(session: AuthSession, api: RegattaApi): List<RaceSummary> = coroutineScope {
    // This call is started first so the full race list downloads while the regatta lookups below
    // run.
    val all = async { ergRaces(session).races }
    // The regatta list is awaited directly, then each regatta's race ids are fetched in its own
    // async: three regattas give one list call plus three concurrent detail calls. Inside
    // coroutineScope, any failing call cancels the others and its exception leaves this function.
    val inRegattas = api.regattas().regattas.map { it.id }
        .map { id -> async { api.regatta(id).races.map { it.id } } }
        .awaitAll().flatten().toSet()
    // Example: races a, b and c, with regattas holding a and c, leave only b; the order of the
    // full list is kept.
    all.await().filterNot { it.id in inRegattas }
}
