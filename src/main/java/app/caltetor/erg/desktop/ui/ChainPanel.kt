/*
 * Draws the erg chain panel in Compose and picks one of five views from the ChainController: a
 * missing-database notice, a mixed-race notice, an other-race notice, the running lane table, or
 * the setup row with venue, numbering and connect. The running table collects the race's view flow
 * and turns each lane's check, stage, server hold, live sample and result into labels and colours
 * through small helper functions. The numbering dialog collects a NumberingSession's view, and the
 * panel only opens it after calling begin() on a fresh session. Closing the dialog in any way ends
 * in the session being cancelled through its dispose effect. Disconnecting goes through a flag
 * that is settled after the panel is drawn, and it asks for confirmation only while a race step is
 * running.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.CaltetorStatus
import app.caltetor.core.racecontrol.ergRaceReasonLabel
import app.caltetor.erg.desktop.chain.ChainController
import app.caltetor.erg.desktop.chain.ChainRace
import app.caltetor.erg.desktop.chain.NumberingSession
import app.caltetor.erg.desktop.chain.ResultStore
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.cancel
import app.caltetor.erg.desktop.resources.chain_check_missing
import app.caltetor.erg.desktop.resources.chain_check_ok
import app.caltetor.erg.desktop.resources.chain_check_swapped
import app.caltetor.erg.desktop.resources.chain_check_unchecked
import app.caltetor.erg.desktop.resources.chain_claim_again
import app.caltetor.erg.desktop.resources.chain_col_check
import app.caltetor.erg.desktop.resources.chain_col_erg
import app.caltetor.erg.desktop.resources.chain_col_lane
import app.caltetor.erg.desktop.resources.chain_col_live
import app.caltetor.erg.desktop.resources.chain_col_result
import app.caltetor.erg.desktop.resources.chain_col_server
import app.caltetor.erg.desktop.resources.chain_col_status
import app.caltetor.erg.desktop.resources.chain_connect
import app.caltetor.erg.desktop.resources.chain_connecting
import app.caltetor.erg.desktop.resources.chain_disconnect
import app.caltetor.erg.desktop.resources.chain_disconnect_text
import app.caltetor.erg.desktop.resources.chain_disconnect_title
import app.caltetor.erg.desktop.resources.chain_failed
import app.caltetor.erg.desktop.resources.chain_intro
import app.caltetor.erg.desktop.resources.chain_keep_erg
import app.caltetor.erg.desktop.resources.chain_live
import app.caltetor.erg.desktop.resources.chain_live_no_place
import app.caltetor.erg.desktop.resources.chain_mixed_race
import app.caltetor.erg.desktop.resources.chain_no_database
import app.caltetor.erg.desktop.resources.chain_no_usb
import app.caltetor.erg.desktop.resources.chain_no_venue
import app.caltetor.erg.desktop.resources.chain_number
import app.caltetor.erg.desktop.resources.chain_open_failed
import app.caltetor.erg.desktop.resources.chain_other_race
import app.caltetor.erg.desktop.resources.chain_pending_results
import app.caltetor.erg.desktop.resources.chain_refused_hint
import app.caltetor.erg.desktop.resources.chain_result_pending
import app.caltetor.erg.desktop.resources.chain_result_refused
import app.caltetor.erg.desktop.resources.chain_result_sent
import app.caltetor.erg.desktop.resources.chain_server_free
import app.caltetor.erg.desktop.resources.chain_server_held
import app.caltetor.erg.desktop.resources.chain_server_refused
import app.caltetor.erg.desktop.resources.chain_source
import app.caltetor.erg.desktop.resources.chain_source_chain
import app.caltetor.erg.desktop.resources.chain_source_phone
import app.caltetor.erg.desktop.resources.chain_stage_connecting
import app.caltetor.erg.desktop.resources.chain_stage_false_start
import app.caltetor.erg.desktop.resources.chain_stage_finished
import app.caltetor.erg.desktop.resources.chain_stage_kicked
import app.caltetor.erg.desktop.resources.chain_stage_not_ready
import app.caltetor.erg.desktop.resources.chain_stage_racing
import app.caltetor.erg.desktop.resources.chain_stage_starting
import app.caltetor.erg.desktop.resources.chain_stage_waiting
import app.caltetor.erg.desktop.resources.chain_title
import app.caltetor.erg.desktop.resources.chain_venue
import app.caltetor.erg.desktop.resources.numbering_failed
import app.caltetor.erg.desktop.resources.numbering_full
import app.caltetor.erg.desktop.resources.numbering_none
import app.caltetor.erg.desktop.resources.numbering_opening
import app.caltetor.erg.desktop.resources.numbering_row
import app.caltetor.erg.desktop.resources.numbering_save
import app.caltetor.erg.desktop.resources.numbering_text
import app.caltetor.erg.desktop.resources.numbering_title
import app.caltetor.erg.desktop.resources.numbering_undo
import app.caltetor.erg.desktop.resources.numbering_venue
import app.caltetor.erg.desktop.resources.numbering_waiting
import app.caltetor.proto.v1.erg.LaneState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Race steps during which disconnecting asks for confirmation first.
private val RUNNING_STEPS = setOf("ready", "racing", "false_start")

/**
 * Panel for the erg chain: picking the venue, numbering the ergs, connecting
 * to the race and following the lanes.
 */
@Composable
fun ChainPanel(chain: ChainController, raceId: String, severalMachines: Boolean = false) {
    // Compose cancels this scope when the panel leaves composition, and connect and disconnect are
    // launched on it, so those calls are cancelled too if they are still running at that point.
    val scope = rememberCoroutineScope()
    // Non-null exactly while the numbering dialog is shown; cleared by the dialog's onDone.
    var numbering by remember { mutableStateOf<NumberingSession?>(null) }
    // Only raised by the running table's disconnect button; the block after the panel either shows
    // a confirmation or disconnects at once.
    var confirmDisconnect by remember { mutableStateOf(false) }

    // Keyed on the controller, so reload runs once per controller instance and again only if a
    // different controller is passed in.
    LaunchedEffect(chain) { chain.reload() }

    // Without a database, results is null and a remembered flow fixed at 0 is collected instead,
    // so pending reads 0 and the pending line stays hidden.
    val pending by (chain.results?.pendingCount ?: remember { MutableStateFlow(0L) })
        .collectAsState()

    // Read once so the branch choice below and the disconnect check at the end see the same race.
    val race = chain.race

    // Order decides the view: no database wins over everything, then several machines with no
    // race, then a race for a different id; for example, a connected race "A" while this panel is
    // for "B" shows only the other-race notice and no table.
    Panel(title = stringResource(Res.string.chain_title)) {
        if (chain.results == null) {
            NoticeLine(stringResource(Res.string.chain_no_database))
        } else if (severalMachines && race == null) {
            NoticeLine(stringResource(Res.string.chain_mixed_race))
        } else if (race != null && race.raceId != raceId) {
            NoticeLine(stringResource(Res.string.chain_other_race))
        } else if (race != null) {
            // The button only raises the flag; whether to confirm is decided after the panel, from
            // the race's current step.
            RunningChain(chain, race, onDisconnect = { confirmDisconnect = true })
        } else {
            MutedText(stringResource(Res.string.chain_intro))
            if (chain.maps.isEmpty()) {
                MutedText(stringResource(Res.string.chain_no_venue))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
                if (chain.maps.isNotEmpty()) {
                    // Each option uses the venue name as both value and label, so choose receives
                    // the venue name.
                    Select(
                        label = stringResource(Res.string.chain_venue),
                        options = chain.maps.map { it.venue to it.venue },
                        selected = chain.venue?.venue,
                        onSelect = { chain.choose(it) },
                        modifier = Modifier.widthIn(min = 220.dp),
                    )
                }
                // Each click makes a new session and starts it before storing it, so the dialog
                // always opens on a session already begun.
                SecondaryButton(
                    stringResource(Res.string.chain_number),
                    onClick = {
                        val session = chain.numbering()
                        session.begin()
                        numbering = session
                    },
                )
                // Disabled until a venue is chosen; connect runs on the panel's scope.
                PrimaryButton(
                    stringResource(Res.string.chain_connect),
                    onClick = { scope.launch { chain.connect(raceId) } },
                    enabled = chain.venue != null,
                )
            }
            // A missing-device error gets its own message; any other error shows its message, or
            // an empty one if it has none.
            chain.error?.let { error ->
                ErrorLine(
                    if (error.noDevice) stringResource(Res.string.chain_no_usb)
                    else stringResource(Res.string.chain_open_failed, error.message ?: ""),
                )
            }
        }

        // Drawn after every branch, the running table included; the Long count is narrowed to Int
        // for the string template.
        if (pending > 0) {
            MutedText(stringResource(Res.string.chain_pending_results, pending.toInt()))
        }
    }

    // Drawn outside the panel; onDone clears the state, which removes the dialog and runs its
    // dispose effect.
    numbering?.let { session ->
        NumberingDialog(
            session = session,
            save = { venue -> chain.saveNumbering(session, venue) },
            onDone = { numbering = null },
        )
    }

    if (confirmDisconnect) {
        // A null race or view value gives a null step, which is not in RUNNING_STEPS, so the
        // disconnect goes ahead at once; a step of "racing" shows the dialog, while "finished"
        // does not.
        val busy = race?.view?.value?.step in RUNNING_STEPS
        if (busy) {
            ConfirmDialog(
                title = stringResource(Res.string.chain_disconnect_title),
                text = stringResource(Res.string.chain_disconnect_text),
                confirm = stringResource(Res.string.chain_disconnect),
                cancel = stringResource(Res.string.cancel),
                onConfirm = {
                    confirmDisconnect = false
                    scope.launch { chain.disconnect() }
                },
                onCancel = { confirmDisconnect = false },
            )
        } else {
            // The flag is cleared before launching, so the next recomposition does not reach this
            // branch and launch a second disconnect.
            confirmDisconnect = false
            scope.launch { chain.disconnect() }
        }
    }
}

@Composable
private fun RunningChain(chain: ChainController, race: ChainRace, onDisconnect: () -> Unit) {
    val view by race.view.collectAsState()

    // Only the connecting and failed phases add a line above the table; every phase still draws
    // the table below.
    when (val phase = view.phase) {
        ChainRace.Phase.Connecting -> Loading(stringResource(Res.string.chain_connecting))
        is ChainRace.Phase.Failed ->
            ErrorLine(stringResource(Res.string.chain_failed, phase.message ?: ""))
        else -> Unit
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        chain.venue?.let { MutedText(stringResource(Res.string.chain_venue) + ": " + it.venue) }
        Spacer(Modifier.weight(1f))
        // Claiming again is possible only while the race phase is Running.
        SecondaryButton(
            stringResource(Res.string.chain_claim_again),
            onClick = race::claimAgain,
            enabled = view.phase == ChainRace.Phase.Running,
        )
        GhostButton(stringResource(Res.string.chain_disconnect), onDisconnect, danger = true)
    }

    Column {
        // These weights (0.5, 1, 1.3, 1, 1.2, 1, 1.3) must match the weights of the cells in each
        // row, or the columns stop lining up.
        TableHeader(
            stringResource(Res.string.chain_col_lane) to 0.5f,
            stringResource(Res.string.chain_col_erg) to 1f,
            stringResource(Res.string.chain_col_check) to 1.3f,
            stringResource(Res.string.chain_col_server) to 1f,
            stringResource(Res.string.chain_col_status) to 1.2f,
            stringResource(Res.string.chain_col_live) to 1f,
            stringResource(Res.string.chain_col_result) to 1.3f,
        )
        view.lanes.forEach { lane ->
            TableRow {
                Cell(lane.lane.toString(), 0.5f, bold = true, mono = true)
                Cell(lane.serial, 1f, mono = true)
                Column(Modifier.weight(1.3f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        checkLabel(lane),
                        color = checkColor(lane.check),
                        style = bodyStyle(),
                    )
                    // Copied into a local so the null check carries into the click lambda.
                    val found = lane.found
                    // Shown only for a swapped lane whose found serial is known; keepSwapped
                    // receives the lane number and that serial.
                    if (lane.check == ChainRace.Check.SWAPPED && found != null) {
                        GhostButton(
                            stringResource(Res.string.chain_keep_erg),
                            onClick = { chain.keepSwapped(lane.lane, found) },
                        )
                    }
                }
                // Greyed unless the server holds the lane, so both refused and free lanes are
                // muted.
                Cell(serverLabel(lane), 1f, muted = !lane.held)
                Column(Modifier.weight(1.2f)) {
                    Badge(stageLabel(lane.stage), stageColor(lane.stage))
                    // Reasons are rendered through the shared race-control labels and joined with
                    // commas under the stage badge.
                    if (lane.reasons.isNotEmpty()) {
                        MutedText(lane.reasons.map { ergRaceReasonLabel(it) }.joinToString(", "))
                    }
                }
                Cell(liveLabel(lane), 1f, mono = true)
                // An empty cell when the lane has no result; a result already sent is muted, while
                // pending and refused ones stay prominent.
                Cell(
                    lane.result?.let { resultLabel(it) }.orEmpty(),
                    1.3f,
                    muted = lane.result == ResultStore.State.SENT,
                )
            }
        }
    }

    // One hint below the table if at least one lane is refused, however many there are.
    if (view.lanes.any { it.refused }) {
        MutedText(stringResource(Res.string.chain_refused_hint))
    }
}

/**
 * Shows where a lane's course came from: the chain or the phone.
 */
@Composable
fun LaneSource(lane: LaneState) {
    // The else branch returns from the composable, so a lane with any other source, an empty one
    // included, draws nothing.
    val source = when (lane.source) {
        "chain" -> stringResource(Res.string.chain_source_chain)
        "phone" -> stringResource(Res.string.chain_source_phone)
        else -> return
    }
    Text(
        stringResource(Res.string.chain_source, source),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = smallStyle(),
    )
}

@Composable
private fun checkLabel(lane: ChainRace.LaneView): String = when (lane.check) {
    ChainRace.Check.OK -> stringResource(Res.string.chain_check_ok)
    // The found serial is inserted, or an empty string when none was found.
    ChainRace.Check.SWAPPED -> stringResource(Res.string.chain_check_swapped, lane.found.orEmpty())
    ChainRace.Check.MISSING -> stringResource(Res.string.chain_check_missing)
    ChainRace.Check.UNCHECKED -> stringResource(Res.string.chain_check_unchecked)
}

@Composable
private fun checkColor(check: ChainRace.Check): Color = when (check) {
    ChainRace.Check.OK -> CaltetorStatus.colors.success
    ChainRace.Check.SWAPPED -> CaltetorStatus.colors.warning
    ChainRace.Check.MISSING -> CaltetorStatus.colors.danger
    ChainRace.Check.UNCHECKED -> MaterialTheme.colorScheme.onSurfaceVariant
}

@Composable
private fun serverLabel(lane: ChainRace.LaneView): String = when {
    lane.held -> stringResource(Res.string.chain_server_held)
    lane.refused -> stringResource(Res.string.chain_server_refused)
    else -> stringResource(Res.string.chain_server_free)
}

@Composable
private fun stageLabel(stage: ChainRace.Stage): String = when (stage) {
    ChainRace.Stage.CONNECTING -> stringResource(Res.string.chain_stage_connecting)
    ChainRace.Stage.WAITING -> stringResource(Res.string.chain_stage_waiting)
    ChainRace.Stage.NOT_READY -> stringResource(Res.string.chain_stage_not_ready)
    ChainRace.Stage.STARTING -> stringResource(Res.string.chain_stage_starting)
    ChainRace.Stage.RACING -> stringResource(Res.string.chain_stage_racing)
    ChainRace.Stage.FALSE_START -> stringResource(Res.string.chain_stage_false_start)
    ChainRace.Stage.FINISHED -> stringResource(Res.string.chain_stage_finished)
    ChainRace.Stage.KICKED -> stringResource(Res.string.chain_stage_kicked)
}

@Composable
private fun stageColor(stage: ChainRace.Stage): Color = when (stage) {
    // CONNECTING and KICKED fall through to the neutral colour.
    ChainRace.Stage.WAITING, ChainRace.Stage.FINISHED -> CaltetorStatus.colors.success
    ChainRace.Stage.NOT_READY, ChainRace.Stage.FALSE_START -> CaltetorStatus.colors.danger
    ChainRace.Stage.STARTING, ChainRace.Stage.RACING -> CaltetorStatus.colors.warning
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

@Composable
private fun liveLabel(lane: ChainRace.LaneView): String {
    // No sample gives an empty cell; distance is truncated, so 1234.9 m shows as 1234.
    val sample = lane.sample ?: return ""
    val metres = sample.distanceMeters.toInt()
    // A place of 0 or less is treated as unknown and the place is left out.
    return if (lane.place > 0) {
        stringResource(Res.string.chain_live, metres, lane.place)
    } else {
        stringResource(Res.string.chain_live_no_place, metres)
    }
}

@Composable
private fun resultLabel(state: ResultStore.State): String = when (state) {
    ResultStore.State.PENDING -> stringResource(Res.string.chain_result_pending)
    ResultStore.State.SENT -> stringResource(Res.string.chain_result_sent)
    ResultStore.State.REFUSED -> stringResource(Res.string.chain_result_refused)
}

@Composable
private fun NumberingDialog(
    session: NumberingSession,
    save: suspend (String) -> Unit,
    onDone: () -> Unit,
) {
    // Each new session value redraws the dialog's phase and the list of numbered ergs.
    val view by session.view.collectAsState()
    val scope = rememberCoroutineScope()
    // Typed venue name; it is trimmed before saving, and a blank one keeps save disabled.
    var venue by remember { mutableStateOf("") }
    // While true, the venue field, undo and cancel are disabled and the save button shows busy.
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }

    // Whichever way the dialog closes, whether by save, cancel or the panel leaving, this effect
    // cancels the session, including after a successful save.
    DisposableEffect(session) {
        onDispose {
            // On the session's own scope, as this composition's scope is cancelled on leaving, and
            // started at once, as a shell that leaves cancels the session's scope as well.
            session.scope.launch(start = CoroutineStart.UNDISPATCHED) { session.cancel() }
        }
    }

    // The empty dismiss handler means clicks outside the dialog do not close it; only save or
    // cancel do.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(stringResource(Res.string.numbering_title)) },
        text = {
            Column(Modifier.widthIn(min = 460.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Field(
                    stringResource(Res.string.numbering_venue),
                    venue,
                    { venue = it },
                    Modifier.fillMaxWidth(),
                    enabled = !saving,
                )
                MutedText(stringResource(Res.string.numbering_text))

                when (val phase = view.phase) {
                    NumberingSession.Phase.Opening -> Loading(stringResource(Res.string.numbering_opening))
                    // Asks for the next erg in order: with 3 ergs numbered it waits for number 4.
                    NumberingSession.Phase.Listening ->
                        NoticeLine(stringResource(Res.string.numbering_waiting, view.numbered.size + 1))
                    NumberingSession.Phase.Full -> NoticeLine(stringResource(Res.string.numbering_full))
                    is NumberingSession.Phase.Failed ->
                        ErrorLine(stringResource(Res.string.numbering_failed, phase.message ?: ""))
                    NumberingSession.Phase.Done -> Unit
                }
                // A save failure reuses the numbering-failed template, shown under the session's
                // own phase line.
                saveError?.let { ErrorLine(stringResource(Res.string.numbering_failed, it)) }

                if (view.numbered.isEmpty()) {
                    MutedText(stringResource(Res.string.numbering_none))
                } else {
                    Column {
                        // Each row shows the lane, the address and the serial of one numbered erg,
                        // in the order the session lists them.
                        view.numbered.forEach { erg ->
                            Text(
                                stringResource(Res.string.numbering_row, erg.lane, erg.address, erg.serial),
                                style = numberStyle(),
                            )
                        }
                    }
                    // Undo appears only once something is numbered and is disabled during a save.
                    GhostButton(
                        stringResource(Res.string.numbering_undo),
                        onClick = { session.undo() },
                        enabled = !saving,
                    )
                }
            }
        },
        confirmButton = {
            PrimaryButton(
                stringResource(Res.string.numbering_save),
                enabled = venue.isNotBlank() && view.numbered.isNotEmpty(),
                busy = saving,
                onClick = {
                    scope.launch {
                        // Set before the suspending save so the controls are locked for its whole
                        // duration.
                        saving = true
                        // A failing save shows its message and keeps the dialog open for another try.
                        val saved = runCatching { save(venue.trim()) }
                        saving = false
                        // Only success closes the dialog; a failure whose exception has no message
                        // shows an empty one.
                        saved.onSuccess { onDone() }.onFailure { saveError = it.message ?: "" }
                    }
                },
            )
        },
        dismissButton = {
            SecondaryButton(
                stringResource(Res.string.cancel),
                enabled = !saving,
                onClick = {
                    scope.launch {
                        // The cancel is awaited before onDone; removing the dialog then runs the
                        // dispose effect, which calls cancel again on the session's scope.
                        session.cancel()
                        onDone()
                    }
                },
            )
        },
        shape = containerShape,
    )
}
