/*
 * Shows one race of a regatta: a header with a way back and, for an existing race, a way into race
 * control; then the race form, and for a saved race its entries, display links and results export.
 * RacePane loads the regatta and picks the race either from its own copy of the last save or from
 * the loaded races. That copy also goes to RaceEditor as `version`, so each save rebuilds the form
 * from what the server returned. RaceEditorFields draws each field only when the form shows it and
 * lets it take input only when the field handler allows it. ResultsExport fetches a CSV or PDF
 * sheet and saves it through the app window.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.erg.desktop.api.Download
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.api.RegattaApiException
import app.caltetor.erg.desktop.cache.RegattaStore
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.cancel
import app.caltetor.erg.desktop.resources.err_not_found
import app.caltetor.erg.desktop.resources.field_date_and_time
import app.caltetor.erg.desktop.resources.field_not_a_date
import app.caltetor.erg.desktop.resources.field_not_a_number
import app.caltetor.erg.desktop.resources.field_not_a_pace
import app.caltetor.erg.desktop.resources.field_not_a_time
import app.caltetor.erg.desktop.resources.field_one_machine
import app.caltetor.erg.desktop.resources.field_required
import app.caltetor.erg.desktop.resources.field_too_large
import app.caltetor.erg.desktop.resources.field_too_small
import app.caltetor.erg.desktop.resources.loading
import app.caltetor.erg.desktop.resources.nav_race_control
import app.caltetor.erg.desktop.resources.race_back
import app.caltetor.erg.desktop.resources.race_battle_delta
import app.caltetor.erg.desktop.resources.race_by_calories
import app.caltetor.erg.desktop.resources.race_by_distance
import app.caltetor.erg.desktop.resources.race_by_time_calories
import app.caltetor.erg.desktop.resources.race_by_time_distance
import app.caltetor.erg.desktop.resources.race_change
import app.caltetor.erg.desktop.resources.race_change_every
import app.caltetor.erg.desktop.resources.race_counts_as_test
import app.caltetor.erg.desktop.resources.race_date
import app.caltetor.erg.desktop.resources.race_date_hint
import app.caltetor.erg.desktop.resources.race_delete
import app.caltetor.erg.desktop.resources.race_delete_text
import app.caltetor.erg.desktop.resources.race_delete_title
import app.caltetor.erg.desktop.resources.race_duration_hint
import app.caltetor.erg.desktop.resources.race_duration_type
import app.caltetor.erg.desktop.resources.race_duration_value
import app.caltetor.erg.desktop.resources.race_elimination_rounds
import app.caltetor.erg.desktop.resources.race_elimination_seconds
import app.caltetor.erg.desktop.resources.race_eliminations_per_round
import app.caltetor.erg.desktop.resources.race_handicap
import app.caltetor.erg.desktop.resources.race_head_start
import app.caltetor.erg.desktop.resources.race_leg_length
import app.caltetor.erg.desktop.resources.race_leg_machine
import app.caltetor.erg.desktop.resources.race_leg_unit
import app.caltetor.erg.desktop.resources.race_leg_value
import app.caltetor.erg.desktop.resources.race_legs
import app.caltetor.erg.desktop.resources.race_locked
import app.caltetor.erg.desktop.resources.race_machine_legs
import app.caltetor.erg.desktop.resources.race_name
import app.caltetor.erg.desktop.resources.race_new_title
import app.caltetor.erg.desktop.resources.race_pace_hint
import app.caltetor.erg.desktop.resources.race_rest
import app.caltetor.erg.desktop.resources.race_restricted
import app.caltetor.erg.desktop.resources.race_saved
import app.caltetor.erg.desktop.resources.race_scoring_average
import app.caltetor.erg.desktop.resources.race_scoring_sum
import app.caltetor.erg.desktop.resources.race_split
import app.caltetor.erg.desktop.resources.race_start_pace
import app.caltetor.erg.desktop.resources.race_stop_when_caught
import app.caltetor.erg.desktop.resources.race_team_scoring
import app.caltetor.erg.desktop.resources.race_team_size
import app.caltetor.erg.desktop.resources.race_time
import app.caltetor.erg.desktop.resources.race_time_cap
import app.caltetor.erg.desktop.resources.race_time_hint
import app.caltetor.erg.desktop.resources.race_type
import app.caltetor.erg.desktop.resources.results_csv
import app.caltetor.erg.desktop.resources.results_pdf
import app.caltetor.erg.desktop.resources.results_save
import app.caltetor.erg.desktop.resources.results_text
import app.caltetor.erg.desktop.resources.results_title
import app.caltetor.erg.desktop.resources.retry
import app.caltetor.erg.desktop.resources.save
import app.caltetor.proto.v1.erg.RaceSummary
import app.caltetor.proto.v1.erg.RegattaRace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * A race of regatta [regattaId]: its editor and, once saved, its entries, display links, results
 * export and the way into race control. An empty or null [raceId] is a new race; [onSaved] gets
 * the saved race's id.
 */
@Composable
fun RacePane(
    store: RegattaStore,
    regattaId: String,
    raceId: String?,
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
    onDeleted: () -> Unit,
    onRaceControl: (RaceSummary) -> Unit,
) {
    val regatta = rememberLoader(regattaId) { store.regatta(regattaId) }
    ReloadWhenOnline(regatta)
    // The race as its last save returned it; it stands in until the reloaded regatta carries it.
    var saved by remember { mutableStateOf<RegattaRace?>(null) }
    // Order matters: the returned race is kept first so the page can show it at once, then the
    // regatta reloads, then the caller gets the id. For a new race, raceId is still empty when
    // this runs, so the race appears only once the caller passes the new id back in.
    val onRaceSaved = { race: RegattaRace ->
        saved = race
        regatta.reload()
        onSaved(race.id)
    }
    // Null while the regatta is loading or has failed, so every lookup through it falls back to
    // null.
    val ready = regatta.value as? Load.Ready
    // An empty or null id always means a new race. Otherwise the kept save wins whenever its id
    // matches raceId, even after the reload finishes; if not, the race comes from the loaded
    // regatta. For example, after saving "r1" with raceId "r1", the saved copy is shown even if
    // the reloaded list still holds an older "r1".
    val race = if (raceId.isNullOrEmpty()) null
    else saved?.takeIf { it.id == raceId } ?: ready?.value?.value?.races?.firstOrNull { it.id == raceId }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GhostButton(stringResource(Res.string.race_back), onBack)
            Spacer(Modifier.weight(1f))
            // Race control is offered only when a race was found, and it is handed a summary built
            // from that race.
            if (race != null) PrimaryButton(
                stringResource(Res.string.nav_race_control),
                { onRaceControl(race.summary()) },
            )
        }
        when {
            // A new race has no race and no version, so the form starts empty and there is nothing
            // else to show until the first save.
            raceId.isNullOrEmpty() -> RaceEditor(store.api, regattaId, null, null, onRaceSaved, onDeleted)
            race != null -> {
                // The saved-copy line appears only when the loaded value carries a saved time.
                ready?.value?.savedAtMs?.let { SavedCopyLine(it) }
                RaceEditor(store.api, regattaId, race, saved, onRaceSaved, onDeleted)
                // The entries panel gets the regatta's reload so its changes can refresh the race
                // data shown here.
                EntriesPanel(store, race, regatta::reload)
                RaceDisplayLinks(store.api, race.id)
                ResultsExport(store.api, race)
            }
            else -> when (val load = regatta.value) {
                // The id is set but no race matched, so what to show depends on the load: a
                // spinner while loading, the error and a retry after a failure, and not-found when
                // the regatta loaded without that race.
                Load.Loading -> Loading(stringResource(Res.string.loading))
                is Load.Failed -> {
                    ErrorLine(errorText(load.error))
                    SecondaryButton(stringResource(Res.string.retry), regatta::reload)
                }
                is Load.Ready -> ErrorLine(stringResource(Res.string.err_not_found))
            }
        }
    }
}

/**
 * Copies only the fields that race control's summary needs.
 */
private fun RegattaRace.summary() = RaceSummary(
    id = id, name = name, race_type = race_type, duration_type = duration_type, duration_value = duration_value,
    scheduled_at = scheduled_at, step = step, entries = entries,
)

/** The race form; [version] is the last saved race, so a save starts the form afresh from it. */
@Composable
private fun RaceEditor(
    api: RegattaApi,
    regattaId: String,
    race: RegattaRace?,
    version: RegattaRace?,
    onSaved: (RegattaRace) -> Unit,
    onDeleted: () -> Unit,
) {
    // Read once here and handed to the form state when the form is created.
    val connectivity = LocalConnectivity.current
    // Keyed on the race id and the last saved version. Typing survives recomposition, but
    // switching races or finishing a save builds a fresh form from `race`. Right after a save,
    // `race` is that saved copy.
    val form = remember(race?.id, version) { RaceFormState(race, connectivity = connectivity) }
    // Shared by the field handler, the save and the delete, so while any of them runs the others
    // see the form as busy.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<Throwable?>(null) }
    val saved = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf<Throwable?>(null) }
    val scope = rememberCoroutineScope()
    // Rebuilt on every composition. Server field errors are used only when the last save failed
    // validation; any other error gives an empty map and is shown as one line instead.
    val editor = RaceEditorFields(
        form,
        raceFieldHandler(form, busy),
        (error.value as? RegattaApiException.ValidationFailed)?.fieldErrors.orEmpty(),
    )
    Panel(
        title = race?.name ?: stringResource(Res.string.race_new_title),
        actions = {
            if (race != null) {
                // Clears the previous delete error before opening the confirmation, so the dialog
                // never opens with an old failure. The button is enabled only when the form allows
                // deleting and nothing is busy.
                GhostButton(
                    stringResource(Res.string.race_delete),
                    { deleteError.value = null; confirmDelete.value = true },
                    form.canDelete && !busy.value,
                    danger = true,
                )
            }
            PrimaryButton(stringResource(Res.string.save), {
                // The saved notice is cleared before validating. A form that fails validation
                // launches no save and shows its own field problems instead.
                saved.value = false
                if (form.validate()) scope.launch { saveRaceAction(form, api, regattaId, onSaved, busy, error, saved) }
            }, form.canSubmit, busy.value)
        },
    ) {
        // A notice explains why some or all fields take no input; a fully editable form shows
        // none.
        when (form.editable) {
            Editable.NameAndStart -> NoticeLine(stringResource(Res.string.race_restricted))
            Editable.None -> NoticeLine(stringResource(Res.string.race_locked))
            Editable.All -> {}
        }
        editor.Fields()
        // Set by the save action and cleared on the next save click.
        if (saved.value) MutedText(stringResource(Res.string.race_saved))
        error.value?.let { ErrorLine(errorText(it)) }
    }
    // Only an existing race can be deleted, so the dialog needs both the race and the open flag.
    if (race != null && confirmDelete.value) {
        ConfirmDialog(
            title = stringResource(Res.string.race_delete_title, race.name),
            text = stringResource(Res.string.race_delete_text),
            confirm = stringResource(Res.string.race_delete),
            cancel = stringResource(Res.string.cancel),
            onConfirm = { scope.launch { deleteRaceAction(api, race, onDeleted, busy, confirmDelete, deleteError) } },
            onCancel = { confirmDelete.value = false },
            busy = busy.value,
            error = deleteError.value?.let { errorText(it) },
        )
    }
}

/** The form's fields: each shown per [RaceFormState.shown], taking input per [on], its problem under it. */
private class RaceEditorFields(
    val form: RaceFormState,
    val on: (RaceField) -> Boolean,
    /** The server's field errors, by wire name. */
    val server: Map<String, String>,
) {
    /**
     * Lays the fields out in rows. Each row is emitted only if at least one of its fields is
     * shown, so hidden groups leave no empty rows.
     */
    @Composable
    fun Fields() {
        val f = form
        val gap = Arrangement.spacedBy(12.dp)
        Row(horizontalArrangement = gap) {
            Input(RaceField.Name, Res.string.race_name, f.name, { f.name = it }, Modifier.weight(2f), numeric = false)
            Choice(
                RaceField.RaceType,
                Res.string.race_type,
                RACE_TYPES.map { it to raceTypeLabel(it) },
                f.raceType,
                { f.raceType = it },
            )
        }
        // Duration type, value and split share one row and are hidden together only when all three
        // are hidden.
        if (shows(RaceField.DurationType, RaceField.DurationValue, RaceField.SplitValue)) Row(
            horizontalArrangement = gap,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val byDistance = stringResource(Res.string.race_by_distance)
            val byCalories = stringResource(Res.string.race_by_calories)
            Choice(
                RaceField.DurationType, Res.string.race_duration_type,
                listOf(
                    "distance" to byDistance,
                    "calories" to byCalories,
                    "time_distance" to stringResource(Res.string.race_by_time_distance),
                    "time_calories" to stringResource(Res.string.race_by_time_calories),
                ),
                f.durationType, { f.durationType = it },
            )
            // Input is numeric by default; only fields that pass numeric = false, such as name,
            // date, time, start pace and change, take free text.
            Input(RaceField.DurationValue, Res.string.race_duration_value, f.durationValue, { f.durationValue = it },
                Modifier.weight(1f), stringResource(Res.string.race_duration_hint))
            Input(RaceField.SplitValue, Res.string.race_split, f.splitValue, { f.splitValue = it }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = gap) {
            // Date and time are separate text inputs with hints; their combined problem is
            // reported through the form's problems for these fields.
            Input(RaceField.ScheduledDate, Res.string.race_date, f.scheduledDate,
                { f.scheduledDate = it }, Modifier.weight(1f),
                stringResource(Res.string.race_date_hint), numeric = false)
            Input(RaceField.ScheduledTime, Res.string.race_time, f.scheduledTime,
                { f.scheduledTime = it }, Modifier.weight(1f),
                stringResource(Res.string.race_time_hint), numeric = false)
            Input(RaceField.TimeCap, Res.string.race_time_cap, f.timeCap, { f.timeCap = it }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = gap) {
            Check(RaceField.CountsAsTest, Res.string.race_counts_as_test, f.countsAsTest) { f.countsAsTest = it }
            Check(RaceField.Handicap, Res.string.race_handicap, f.handicap) { f.handicap = it }
        }
        // Team size and scoring appear only when the form shows either of them.
        if (shows(RaceField.TeamSize, RaceField.TeamScoring)) Row(
            horizontalArrangement = gap,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Input(RaceField.TeamSize, Res.string.race_team_size, f.teamSize, { f.teamSize = it }, Modifier.weight(1f))
            Choice(
                RaceField.TeamScoring, Res.string.race_team_scoring,
                listOf(
                    "average" to stringResource(Res.string.race_scoring_average),
                    "sum" to stringResource(Res.string.race_scoring_sum),
                ),
                f.teamScoring, { f.teamScoring = it },
            )
        }
        // Leg count, leg value, leg unit and rest share a row.
        if (shows(
            RaceField.Legs,
            RaceField.LegValue,
            RaceField.LegUnit,
            RaceField.RestSeconds,
        )) Row(horizontalArrangement = gap, verticalAlignment = Alignment.CenterVertically) {
            Input(RaceField.Legs, Res.string.race_legs, f.legs, { f.legs = it }, Modifier.weight(1f))
            Input(RaceField.LegValue, Res.string.race_leg_value, f.legValue, { f.legValue = it }, Modifier.weight(1f))
            Choice(
                RaceField.LegUnit, Res.string.race_leg_unit,
                listOf(
                    "distance" to stringResource(Res.string.race_by_distance),
                    "calories" to stringResource(Res.string.race_by_calories),
                ),
                f.legUnit, { f.legUnit = it },
            )
            Input(
                RaceField.RestSeconds,
                Res.string.race_rest,
                f.restSeconds,
                { f.restSeconds = it },
                Modifier.weight(1f),
            )
        }
        // The same clamp as the form's, so exactly the legs it sends are shown.
        val legCount = f.machineLegCount.trim().toIntOrNull()?.coerceIn(2, 3) ?: 3
        // legCount has already been clamped to 2 or 3, so at most three machine choices are drawn.
        // For example, "5" gives 3, "" gives 3 and "2" gives 2.
        if (shows(RaceField.MachineLegCount, RaceField.LegMachines)) Row(
            horizontalArrangement = gap,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Choice(
                RaceField.MachineLegCount, Res.string.race_machine_legs, listOf("2" to "2", "3" to "3"),
                f.machineLegCount, { f.machineLegCount = it }, Modifier.weight(1f),
            )
            // Each choice writes its own index of legMachines and passes i + 1 as a label
            // argument, so the labels count from 1.
            repeat(legCount) { i ->
                Choice(
                    RaceField.LegMachines, Res.string.race_leg_machine,
                    RaceFormState.MACHINES.map { it to machineName(it) },
                    f.legMachines[i], { f.legMachines[i] = it }, Modifier.weight(1f), i + 1,
                )
            }
        }
        // Choices show no help text, so the problem with the machine legs is shown once, under the
        // whole row.
        if (f.shown(RaceField.LegMachines)) f.problems[RaceField.LegMachines]?.let { ErrorLine(problemText(it)) }
        // Built from Field directly, so every leg input carries the same LegValues problem or
        // server error.
        if (shows(RaceField.LegValues)) Row(horizontalArrangement = gap) {
            repeat(legCount) { i ->
                Field(stringResource(Res.string.race_leg_length, i + 1), f.legValues[i], { f.legValues[i] = it },
                    Modifier.weight(1f), on(RaceField.LegValues), help(RaceField.LegValues), numeric = true)
            }
        }
        // The three elimination settings share one row.
        if (shows(
            RaceField.EliminationRounds,
            RaceField.EliminationSeconds,
            RaceField.EliminationsPerRound,
        )) Row(horizontalArrangement = gap) {
            Input(
                RaceField.EliminationRounds,
                Res.string.race_elimination_rounds,
                f.eliminationRounds,
                { f.eliminationRounds = it },
                Modifier.weight(1f),
            )
            Input(
                RaceField.EliminationSeconds,
                Res.string.race_elimination_seconds,
                f.eliminationSeconds,
                { f.eliminationSeconds = it },
                Modifier.weight(1f),
            )
            Input(
                RaceField.EliminationsPerRound,
                Res.string.race_eliminations_per_round,
                f.eliminationsPerRound,
                { f.eliminationsPerRound = it },
                Modifier.weight(1f),
            )
        }
        // Start pace takes free text with a pace hint; head start and change every stay numeric.
        if (shows(
            RaceField.StartPace,
            RaceField.HeadStart,
            RaceField.ChangeSeconds,
            RaceField.ChangeEvery,
        )) Row(horizontalArrangement = gap) {
            Input(RaceField.StartPace, Res.string.race_start_pace, f.startPace,
                { f.startPace = it }, Modifier.weight(1f),
                stringResource(Res.string.race_pace_hint), numeric = false)
            Input(
                RaceField.HeadStart,
                Res.string.race_head_start,
                f.headStart,
                { f.headStart = it },
                Modifier.weight(1f),
            )
            // Change seconds is free text, not numeric input.
            Input(
                RaceField.ChangeSeconds,
                Res.string.race_change,
                f.changeSeconds,
                { f.changeSeconds = it },
                Modifier.weight(1f),
                numeric = false,
            )
            Input(
                RaceField.ChangeEvery,
                Res.string.race_change_every,
                f.changeEvery,
                { f.changeEvery = it },
                Modifier.weight(1f),
            )
        }
        // The caught checkbox and the battle delta are shown together when either is shown.
        if (shows(RaceField.StopWhenCaught, RaceField.BattleDelta)) Row(
            horizontalArrangement = gap,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Check(
                RaceField.StopWhenCaught,
                Res.string.race_stop_when_caught,
                f.stopWhenCaught,
            ) { f.stopWhenCaught = it }
            Input(
                RaceField.BattleDelta,
                Res.string.race_battle_delta,
                f.battleDelta,
                { f.battleDelta = it },
                Modifier.weight(1f),
            )
        }
    }

    /**
     * True when any of the given fields is shown.
     */
    private fun shows(vararg fields: RaceField) = fields.any(form::shown)

    /**
     * The form's problem with [field], else the server's error for it (wire name: `DurationValue` →
     * `duration_value`).
     */
    @Composable
    private fun help(field: RaceField): String? =
        form.problems[field]?.let { problemText(it) }
            ?: server[field.name.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()]

    /**
     * Draws nothing for a hidden field. Whether the field takes input comes from `on`, and its
     * help comes from the form's problem first, then the server's error.
     */
    @Composable
    private fun Input(
        field: RaceField,
        label: StringResource,
        value: String,
        onChange: (String) -> Unit,
        modifier: Modifier,
        hint: String? = null,
        numeric: Boolean = true,
    ) {
        if (form.shown(field)) Field(
            stringResource(label),
            value,
            onChange,
            modifier,
            on(field),
            help(field),
            hint,
            numeric,
        )
    }

    /** A choice among [options]; one that takes no input shows its current label read-only. */
    @Composable
    private fun Choice(
        field: RaceField,
        label: StringResource,
        options: List<Pair<String, String>>,
        selected: String,
        onSelect: (String) -> Unit,
        modifier: Modifier = Modifier,
        vararg labelArgs: Any,
    ) {
        // A hidden choice draws nothing, not even its label.
        if (!form.shown(field)) return
        val text = stringResource(label, *labelArgs)
        // An editable choice is a dropdown. Otherwise a disabled text field shows the selected
        // option's label. If no option matches, it shows the raw stored value; for example, a
        // stored "x" shows "x".
        if (on(field)) {
            Select(text, options, selected, onSelect, modifier)
        } else {
            Field(text, options.firstOrNull { it.first == selected }?.second ?: selected, {}, modifier, enabled = false)
        }
    }

    /**
     * Hidden checks draw nothing. A shown one stays visible but is disabled when its field takes
     * no input.
     */
    @Composable
    private fun Check(field: RaceField, label: StringResource, checked: Boolean, onChange: (Boolean) -> Unit) {
        if (!form.shown(field)) return
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked, onChange, enabled = on(field))
            Text(stringResource(label), style = bodyStyle())
        }
    }
}

/**
 * This `when` is used as a value and has no else branch, so every FieldProblem must be mapped
 * here; a new problem kind needs its own string.
 */
@Composable
private fun problemText(problem: FieldProblem): String = stringResource(
    when (problem) {
        FieldProblem.Required -> Res.string.field_required
        FieldProblem.NotANumber -> Res.string.field_not_a_number
        FieldProblem.TooSmall -> Res.string.field_too_small
        FieldProblem.TooLarge -> Res.string.field_too_large
        FieldProblem.NotADate -> Res.string.field_not_a_date
        FieldProblem.NotATime -> Res.string.field_not_a_time
        FieldProblem.DateAndTime -> Res.string.field_date_and_time
        FieldProblem.NotAPace -> Res.string.field_not_a_pace
        FieldProblem.OneMachine -> Res.string.field_one_machine
    },
)

/** CSV and PDF result sheets, each saved where the save dialog says. */
@Composable
private fun ResultsExport(api: RegattaApi, race: RegattaRace) {
    // The window and the dialog title are read during composition because the launched export can
    // only use values captured here.
    val window = LocalAppWindow.current
    val title = stringResource(Res.string.results_save)
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    // Both buttons share this launcher and differ only in the fetch function. Each click clears
    // the last error and marks the panel busy until the fetch and save end.
    val export = { fetch: suspend (RegattaApi, RegattaRace) -> Download ->
        scope.launch {
            busy = true
            error = null
            try {
                val file = fetch(api, race)
                saveFile(window, title, file.fileName, file.bytes)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure, whether from the fetch or from saving the file, is kept and shown
                // under the panel text.
                error = e
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons never stay stuck
                // busy.
                busy = false
            }
        }
    }
    // Both buttons read the same busy flag, so neither export can start while the other runs.
    Panel(stringResource(Res.string.results_title), actions = {
        SecondaryButton(stringResource(Res.string.results_csv), { export(::fetchCsvResults) }, busy = busy)
        SecondaryButton(stringResource(Res.string.results_pdf), { export(::fetchPdfResults) }, busy = busy)
    }) {
        MutedText(stringResource(Res.string.results_text))
        error?.let { ErrorLine(errorText(it)) }
    }
}
