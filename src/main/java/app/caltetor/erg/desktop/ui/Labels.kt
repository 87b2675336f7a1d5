package app.caltetor.erg.desktop.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.caltetor.core.design.CaltetorStatus
import app.caltetor.core.design.resources.ergrace_meters
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.entry_status_dnf
import app.caltetor.erg.desktop.resources.entry_status_dns
import app.caltetor.erg.desktop.resources.entry_status_dq
import app.caltetor.erg.desktop.resources.entry_status_entered
import app.caltetor.erg.desktop.resources.entry_status_finished
import app.caltetor.erg.desktop.resources.entry_status_kicked
import app.caltetor.erg.desktop.resources.length_calories
import app.caltetor.erg.desktop.resources.race_type_biathlon
import app.caltetor.erg.desktop.resources.race_type_elimination
import app.caltetor.erg.desktop.resources.race_type_erg_battle
import app.caltetor.erg.desktop.resources.race_type_individual
import app.caltetor.erg.desktop.resources.race_type_mixed_ergs
import app.caltetor.erg.desktop.resources.race_type_multi_activity
import app.caltetor.erg.desktop.resources.race_type_pace_boat
import app.caltetor.erg.desktop.resources.race_type_relay
import app.caltetor.erg.desktop.resources.race_type_team
import app.caltetor.erg.desktop.resources.race_type_team_elimination
import app.caltetor.erg.desktop.resources.race_type_tug_of_war
import org.jetbrains.compose.resources.stringResource
import app.caltetor.core.design.resources.Res as DesignRes

// Human labels for race / step / entry enum values, which arrive as lowercase snake_case
// ("erg_battle"); these map them to localized, display-ready text.

/** Localized race type name. Unknown values fall through raw. */
@Composable
fun raceTypeLabel(type: String): String = when (type) {
    // An empty type is treated as an individual race.
    "individual", "" -> stringResource(Res.string.race_type_individual)
    "team" -> stringResource(Res.string.race_type_team)
    "relay" -> stringResource(Res.string.race_type_relay)
    "team_elimination" -> stringResource(Res.string.race_type_team_elimination)
    "erg_battle" -> stringResource(Res.string.race_type_erg_battle)
    "tug_of_war" -> stringResource(Res.string.race_type_tug_of_war)
    "pace_boat" -> stringResource(Res.string.race_type_pace_boat)
    "biathlon" -> stringResource(Res.string.race_type_biathlon)
    "mixed_ergs" -> stringResource(Res.string.race_type_mixed_ergs)
    "multi_activity" -> stringResource(Res.string.race_type_multi_activity)
    "elimination" -> stringResource(Res.string.race_type_elimination)
    else -> type
}

/** Localized length label for a slot: localized meters for a distance race, localized "NNN kcal" for a
 *  calories race, a clock for timed races. Falls back to meters for unknown. */
@Composable
fun lengthLabel(durationType: String, value: Int): String = when (durationType) {
    "calories" -> stringResource(Res.string.length_calories, value)
    // Timed races show the value as an elapsed-style clock (15:00) rather than a raw "900s".
    "time_calories", "time_distance" -> clock(value)
    else -> stringResource(DesignRes.string.ergrace_meters, value)
}

/** "m:ss" (or "h:mm:ss") for a cap duration in seconds. */
internal fun clock(seconds: Int): String {
    // Hours are not capped or rolled into days, so 90000 seconds gives "25:00:00".
    val h = seconds / 3600
    // Minutes are taken within the hour: 3725 seconds gives h = 1, m = 2, s = 5.
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    // Minutes are zero-padded only when an hour field precedes them, so 3725 gives "1:02:05", 900
    // gives "15:00", 65 gives "1:05" and 0 gives "0:00". Seconds are always padded to two digits.
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
    else "$m:${s.toString().padStart(2, '0')}"
}

/** Color for a race sequence step: warning while awaiting/active, danger on false start, success when finished. */
@Composable
fun stepColor(step: String): Color = when (step) {
    "warm_up", "ready", "racing" -> CaltetorStatus.colors.warning
    "false_start" -> CaltetorStatus.colors.danger
    "finished" -> CaltetorStatus.colors.success
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/** Localized-neutral display name for an erg machine type — these are device names (SkiErg, BikeErg,
 *  RowErg), not words, so they stay untranslated. Unknown values fall through raw. */
internal fun machineName(machine: String): String = when (machine) {
    "skierg" -> "SkiErg"
    "bikeerg" -> "BikeErg"
    "rower" -> "RowErg"
    else -> machine
}

/** Localized entry status. Unknown values fall through raw. */
@Composable
fun entryStatusLabel(status: String): String = when (status) {
    "entered" -> stringResource(Res.string.entry_status_entered)
    "finished" -> stringResource(Res.string.entry_status_finished)
    "dnf" -> stringResource(Res.string.entry_status_dnf)
    "dns" -> stringResource(Res.string.entry_status_dns)
    "dq" -> stringResource(Res.string.entry_status_dq)
    "kicked" -> stringResource(Res.string.entry_status_kicked)
    else -> status
}

/** Color for an entry status: success when finished, warning for DNF / DNS, danger for DQ / kicked. */
@Composable
fun entryStatusColor(status: String): Color = when (status) {
    "finished" -> CaltetorStatus.colors.success
    "dnf", "dns" -> CaltetorStatus.colors.warning
    "dq", "kicked" -> CaltetorStatus.colors.danger
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}
