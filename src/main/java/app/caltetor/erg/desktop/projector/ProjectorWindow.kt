/*
 * Runs the projector's second window for one regatta. ProjectorWindow loads the schedule through
 * the RegattaStore into a ProjectorFeed, opens a viewer ErgRaceControl for the race the feed says
 * to follow, and passes each race state back to the feed. The feed's focus then decides what
 * ProjectorContent draws: the live race through LiveLanes, or, between races, LastResults (which
 * polls the server itself) and the next race's lineup. Every table goes through the private Table
 * and Cell, which pair columns with row cells by position, so each caller must build its cells in
 * the same order as its columns.
 */
package app.caltetor.erg.desktop.projector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import app.caltetor.core.auth.AuthSession
import app.caltetor.core.design.CaltetorTheme
import app.caltetor.core.design.resources.ergrace_distance
import app.caltetor.core.design.resources.ergrace_meters
import app.caltetor.core.racecontrol.ErgRaceControl
import app.caltetor.core.racecontrol.ergRaceStepLabel
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.cache.RegattaStore
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.entry_lane
import app.caltetor.erg.desktop.resources.entry_name
import app.caltetor.erg.desktop.resources.entry_status
import app.caltetor.erg.desktop.resources.length_calories
import app.caltetor.erg.desktop.resources.loading
import app.caltetor.erg.desktop.resources.projector_by_lane
import app.caltetor.erg.desktop.resources.projector_by_place
import app.caltetor.erg.desktop.resources.projector_gap
import app.caltetor.erg.desktop.resources.projector_leg
import app.caltetor.erg.desktop.resources.projector_next
import app.caltetor.erg.desktop.resources.projector_pace
import app.caltetor.erg.desktop.resources.projector_per_1000
import app.caltetor.erg.desktop.resources.projector_per_500
import app.caltetor.erg.desktop.resources.projector_place
import app.caltetor.erg.desktop.resources.projector_rate
import app.caltetor.erg.desktop.resources.projector_results
import app.caltetor.erg.desktop.resources.projector_time
import app.caltetor.erg.desktop.resources.projector_watts
import app.caltetor.erg.desktop.ui.Loading
import app.caltetor.erg.desktop.ui.SavedCopyLine
import app.caltetor.erg.desktop.ui.SecondaryButton
import app.caltetor.erg.desktop.ui.entryStatusLabel
import app.caltetor.proto.v1.erg.RaceFrame
import app.caltetor.proto.v1.erg.RaceState
import app.caltetor.proto.v1.erg.RegattaRace
import app.caltetor.proto.v1.erg.ResultRow
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource
import app.caltetor.core.design.resources.Res as DesignRes

/**
 * The projector's second window for one regatta: its schedule from [store], the followed race's
 * live steps and frames as a viewer, and [ProjectorContent] on a dark surface. Closing it calls [onClose].
 */
@Composable
fun ProjectorWindow(
    session: AuthSession,
    store: RegattaStore,
    regattaId: String,
    regattaName: String,
    onClose: () -> Unit,
) {
    // The window opens at 1280×720 and takes the regatta's name as its title; onClose is passed
    // straight through, so closing the window is left to the caller.
    Window(onClose, rememberWindowState(width = 1280.dp, height = 720.dp), title = regattaName) {
        // The feed is keyed on regattaId, so switching regattas starts a fresh feed instead of
        // carrying over the old focus.
        val feed = remember(regattaId) { ProjectorFeed() }
        // Fetched on opening and again each time a race moving into an end step asks for it.
        LaunchedEffect(feed, feed.refreshAsked) {
            // The time is taken before the fetch starts, so the feed gets the moment the refresh
            // was asked for, not when it finished.
            val askedAtMs = System.currentTimeMillis()
            // If the fetch throws, runCatching turns it into null and the feed keeps what it
            // already had.
            runCatching { store.regatta(regattaId) }.getOrNull()
                ?.let { feed.onSchedule(it.value.races, askedAtMs, it.savedAtMs) }
        }
        // This scope is tied to the window's composition and is handed to the race control.
        val scope = rememberCoroutineScope()
        // Null while the feed follows no race; then no control exists and state and frame below
        // stay null.
        val raceId = feed.focus.followed?.id
        // Keyed on session and raceId, so a change in the followed race builds a new viewer
        // control for that race.
        val control = remember(session, raceId) {
            raceId?.let { ErgRaceControl.of(session, scope, it, ErgRaceControl.VIEWER) }
        }
        // Keyed on control, so each new control is started here. The ProjectorDispose result is
        // what Compose runs when the control is replaced or the window leaves composition.
        DisposableEffect(control) {
            control?.start()
            ProjectorDispose(control)
        }
        // Both flows are collected only while a control exists; without one, state and frame are
        // null.
        val state = control?.state?.collectAsState()?.value
        val frame = control?.frame?.collectAsState()?.value
        // Each new state is passed to the feed together with the current time. The schedule fetch
        // above is keyed on feed.refreshAsked, so the feed can trigger a refetch from here.
        LaunchedEffect(state) { state?.let { feed.onRaceState(it, System.currentTimeMillis()) } }
        // The projector always renders in the dark theme, whatever the main window uses.
        CaltetorTheme(dark = true) { ProjectorContent(regattaName, feed, state, frame, store.api) }
    }
}

/**
 * The big screen: the live race's lanes while one is on; between races the last finished race's
 * results and the next race's lineup. [state] and [frame] belong to the race `focus.followed` names.
 */
@Composable
internal fun ProjectorContent(
    regattaName: String,
    feed: ProjectorFeed,
    state: RaceState?,
    frame: RaceFrame?,
    api: RegattaApi,
) {
    // Focus is read once per composition, so live, last and next all come from the same snapshot
    // of the feed.
    val focus = feed.focus
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    regattaName,
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // The saved-copy line appears only when the feed has a savedAtMs.
                feed.savedAtMs?.let { SavedCopyLine(it) }
            }
            // The loading line is drawn above the rest, not in its place, so any content the feed
            // already has still shows.
            if (!feed.loaded) Loading(stringResource(Res.string.loading))
            val live = focus.live
            // A live race takes the whole screen. Otherwise the last results and the next lineup
            // can both appear, one after the other.
            if (live != null) {
                LiveLanes(live, state, frame)
            } else {
                focus.last?.let { LastResults(it, api) }
                focus.next?.let { next ->
                    Heading(stringResource(Res.string.projector_next, next.name))
                    // The lineup is built from state with no frame, in lane order. Since state
                    // belongs to the followed race, it shows that race's lanes.
                    val lineup = BigScreen.lanes(state, null, LaneOrder.Lane)
                    // Two columns: a narrow, muted lane number and a name five times as wide.
                    Table(
                        listOf(
                            TableColumn(stringResource(Res.string.entry_lane), 1f, muted = true),
                            TableColumn(
                                stringResource(Res.string.entry_name),
                                5f,
                                end = false,
                                strong = true,
                            ),
                        ),
                        lineup.map { listOf(it.lane.toString(), it.name) },
                    )
                }
            }
        }
    }
}

/**
 * Draws the live race's lanes with two switches: row order (place or lane) and the speed metric
 * (pace or watts).
 */
@Composable
private fun LiveLanes(race: RegattaRace, state: RaceState?, frame: RaceFrame?) {
    // Both switches start at Place and Pace and are kept only while LiveLanes stays in
    // composition; a later live race starts from the defaults again.
    var order by remember { mutableStateOf(LaneOrder.Place) }
    var metric by remember { mutableStateOf(LaneMetric.Pace) }
    // These values are recomputed on every recomposition, so each new frame or state re-sorts the
    // rows.
    val lanes = BigScreen.lanes(state, frame, order)
    // An empty machine list drops the leg column from both the header and the cells, so the two
    // lists stay the same length.
    val machines = BigScreen.legMachines(race)
    // One flag chooses the pace unit for the whole table, covering both the header and each lane's
    // pace text.
    val per1000 = BigScreen.pacePer1000(lanes)
    // The race's duration type decides whether gaps are shown in calories or as plain numbers.
    val calories = BigScreen.gapInCalories(race.duration_type)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Heading(race.name, Modifier.weight(1f))
        // Until the first state arrives, the step label falls back to the step stored in the
        // schedule.
        Text(
            ergRaceStepLabel(state?.step ?: race.step),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineMedium,
        )
        // The button names the order it switches to: while sorted by lane it reads "by place".
        SecondaryButton(
            stringResource(
                if (order == LaneOrder.Lane) Res.string.projector_by_place
                else Res.string.projector_by_lane,
            ),
            { order = if (order == LaneOrder.Lane) LaneOrder.Place else LaneOrder.Lane },
        )
        // Same pattern as the order button: the label names the metric a click switches to.
        SecondaryButton(
            stringResource(if (metric == LaneMetric.Pace) Res.string.projector_watts else Res.string.projector_pace),
            { metric = if (metric == LaneMetric.Pace) LaneMetric.Watts else LaneMetric.Pace },
        )
    }
    // The order of these columns must match the order of the cells built below. Table zips them by
    // position, so a mismatch would put values under the wrong titles.
    val columns = listOfNotNull(
        TableColumn(stringResource(Res.string.projector_place), 1f, strong = true),
        TableColumn(stringResource(Res.string.entry_lane), 1f, muted = true),
        TableColumn(stringResource(Res.string.entry_name), 4f, end = false, strong = true),
        if (machines.isEmpty()) null
        else TableColumn(stringResource(Res.string.projector_leg), 2f, end = false, muted = true),
        TableColumn(stringResource(DesignRes.string.ergrace_distance), 2f),
        when {
            // Watts takes priority; the per-1000 or per-500 header applies only in pace mode.
            metric == LaneMetric.Watts -> TableColumn(stringResource(Res.string.projector_watts), 2f)
            per1000 -> TableColumn(stringResource(Res.string.projector_per_1000), 2f)
            else -> TableColumn(stringResource(Res.string.projector_per_500), 2f)
        },
        TableColumn(stringResource(Res.string.projector_rate), 1f, muted = true),
        TableColumn(stringResource(Res.string.projector_gap), 2f, muted = true),
    )
    // One row per lane, in the order BigScreen.lanes returned for the chosen sort.
    Table(columns, lanes.map { lane ->
        val gap = lane.gap?.takeIf { it > 0 }?.let {
            if (calories) "+" + stringResource(Res.string.length_calories, Math.round(it).toInt())
            else "+%.1f".format(it)
        }
        // Null only where the leg column was dropped, which keeps this list in step with the
        // columns.
        listOfNotNull(
            lane.place?.toString().orEmpty(),
            lane.lane.toString(),
            lane.name,
            if (machines.isEmpty()) null else BigScreen.legText(lane, machines).orEmpty(),
            lane.distanceM?.let { stringResource(DesignRes.string.ergrace_meters, it) }.orEmpty(),
            if (metric == LaneMetric.Watts) lane.watts?.toString().orEmpty()
            else BigScreen.paceText(lane, per1000).orEmpty(),
            lane.strokeRate?.toString().orEmpty(),
            gap.orEmpty(),
        )
    })
}

/**
 * The [race]'s result rows with the entries' names, fetched every 10 s while shown: the chain
 * sends them after the step turns finished.
 */
@Composable
private fun LastResults(race: RegattaRace, api: RegattaApi) {
    // Starts at null and polls in a coroutine keyed on race.id, so a different last race restarts
    // the loop.
    val rows by produceState<List<Pair<ResultRow, String>>?>(null, race.id) {
        while (true) {
            // Entries and results are fetched together. If either throws, the value stays as it
            // was, so a failed poll keeps the last rows on screen.
            value = runCatching {
                // Names are looked up by lane; a result lane with no entry gets an empty name.
                val names = api.entries(race.id).entries.associate { it.lane to it.name }
                BigScreen.results(api.results(race.id).rows).map { it to names[it.lane].orEmpty() }
            }.getOrNull() ?: value
            // The loop waits 10 s between polls and ends only when the coroutine is cancelled,
            // that is when the race id changes or the results leave the screen.
            delay(10_000)
        }
    }
    // Until the first poll succeeds nothing is drawn, not even the heading.
    val shown = rows ?: return
    // The heading names the race whose results follow.
    Heading(stringResource(Res.string.projector_results, race.name))
    // A place of zero or below is shown blank; the time and pace text come from BigScreen.
    Table(
        listOf(
            TableColumn(stringResource(Res.string.projector_place), 1f, strong = true),
            TableColumn(stringResource(Res.string.entry_lane), 1f, muted = true),
            TableColumn(stringResource(Res.string.entry_name), 4f, end = false, strong = true),
            TableColumn(stringResource(Res.string.projector_time), 2f),
            TableColumn(stringResource(Res.string.projector_per_500), 2f),
            TableColumn(stringResource(Res.string.entry_status), 2f, muted = true),
        ),
        shown.map { (row, name) ->
            listOf(if (row.place > 0) row.place.toString() else "", row.lane.toString(), name,
                BigScreen.clockMs(row.time_ms), BigScreen.resultPace(row), entryStatusLabel(row.status))
        },
    )
}

/**
 * Large, semi-bold section titles for the projector screen.
 */
@Composable
private fun Heading(text: String, modifier: Modifier = Modifier) {
    // Text in displaySmall, so headings stay readable from across a room.
    Text(text, modifier, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.SemiBold)
}

/** Titles over rows of cells, one cell per column, in big type. */
@Composable
private fun Table(columns: List<TableColumn>, rows: List<List<String>>) {
    // Header and rows are stacked with 8 dp between them.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Header cells use each column's title and the header flag, which switches them to the
        // muted title style.
        Row { columns.forEach { Cell(it, it.title, header = true) } }
        // zip pairs cells with columns by position and stops at the shorter list, so extra cells
        // are dropped and a short row leaves its last columns empty.
        rows.forEach { cells -> Row { columns.zip(cells).forEach { (column, text) -> Cell(column, text) } } }
    }
}

/**
 * The projector's cell: the column sets width, colour, weight and alignment, and header switches
 * to the title style.
 */
@Composable
private fun RowScope.Cell(column: TableColumn, text: String, header: Boolean = false) {
    // Header text and muted columns use onSurfaceVariant; bold applies only to body cells of
    // strong columns. Text is cut to one line with an ellipsis.
    Text(
        text,
        Modifier.weight(column.weight).padding(horizontal = 12.dp),
        color = if (header || column.muted) MaterialTheme.colorScheme.onSurfaceVariant
            else MaterialTheme.colorScheme.onSurface,
        style = if (header) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineMedium,
        fontWeight = if (column.strong && !header) FontWeight.Bold else null,
        textAlign = if (column.end) TextAlign.End else TextAlign.Start,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
