/*
 * Holds an editable race form as Compose state, seeded from an optional existing RegattaRace, and
 * turns it back into a RaceInput. Each measure is kept as text, and validate() parses it into at
 * most one FieldProblem per RaceField. Validation skips any field that shown() hides for the
 * current race type or that enabled() locks. toInput() sends only the fields shown for the current
 * type and zeroes or empties the rest, while a restricted edit copies the original and overwrites
 * only the name and start. The companion parses and formats paces and signed seconds as
 * centiseconds, and the constructor's zone converts the scheduled start in both directions.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.caltetor.erg.desktop.api.Connectivity
import app.caltetor.proto.v1.erg.PaceBoat
import app.caltetor.proto.v1.erg.RaceInput
import app.caltetor.proto.v1.erg.RaceLeg
import app.caltetor.proto.v1.erg.RegattaRace
import java.time.ZoneId
import kotlin.math.roundToInt

/** The known race types. */
val RACE_TYPES = listOf(
	"individual",
	"team",
	"pace_boat",
	"relay",
	"elimination",
	"team_elimination",
	"biathlon",
	"mixed_ergs",
	"multi_activity",
	"erg_battle",
	"tug_of_war",
)

/** Copies the race's fields into a [RaceInput]. */
fun RegattaRace.toInput(): RaceInput = RaceInput(
	name = name,
	race_type = race_type,
	duration_type = duration_type,
	duration_value = duration_value,
	split_value = split_value,
	scheduled_at = scheduled_at,
	legs = legs,
	team_size = team_size,
	team_scoring = team_scoring,
	elimination_rounds = elimination_rounds,
	elimination_seconds = elimination_seconds,
	eliminations_per_round = eliminations_per_round,
	pace_boat = pace_boat,
	battle_delta_m = battle_delta_m,
	time_cap_seconds = time_cap_seconds,
	counts_as_test = counts_as_test,
	handicap = handicap,
)

/** The count as text, or [fallback] when it is unset or not positive. */
private fun positiveText(value: Int?, fallback: String = ""): String = value?.takeIf { it > 0 }?.toString() ?: fallback

/** The trimmed text as a whole number, or null. */
private fun int(text: String): Int? = text.trim().toIntOrNull()

/** A count that must be at least one; blank is a problem only when the field is required. */
private fun positive(raw: String, required: Boolean): FieldProblem? = when {
	// Blank counts as unset, so an optional count may stay empty. Text that is not a number
	// returns NotANumber straight out of the function through the elvis return, and zero or a
	// negative gives TooSmall.
	raw.isBlank() -> if (required) FieldProblem.Required else null
	(int(raw) ?: return FieldProblem.NotANumber) < 1 -> FieldProblem.TooSmall
	else -> null
}

/** A required count that must be at least [min]. */
private fun atLeast(raw: String, min: Int): FieldProblem? = when {
	// Unlike positive, blank here is always Required and the lower bound is a parameter, so
	// atLeast(x, 0) only demands a non-negative whole number: "-1" gives TooSmall and "0" passes.
	raw.isBlank() -> FieldProblem.Required
	(int(raw) ?: return FieldProblem.NotANumber) < min -> FieldProblem.TooSmall
	else -> null
}
/**
 * The race form's state and its validation.
 *
 * Every measure is held as the text the field shows, so a number that is still being typed
 * survives until it is checked.
 */
class RaceFormState(
    val original: RegattaRace? = null,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val connectivity: Connectivity? = null,
) {
    var name by mutableStateOf(original?.name.orEmpty())

    /**
     * An empty race_type on the original falls back to individual, the same as a new form.
     */
    var raceType by mutableStateOf(original?.race_type?.ifEmpty { null } ?: "individual")

    /** Not sent for a type whose length is derived from its legs. */
    var durationType by mutableStateOf(original?.duration_type?.ifEmpty { null } ?: "distance")
    /**
     * A missing, zero or negative duration shows 2000 rather than an empty field; positiveText
     * applies other fallbacks the same way below.
     */
    var durationValue by mutableStateOf(positiveText(original?.duration_value, "2000"))

    /**
     * Split and time cap have no fallback, so an unset value shows as empty.
     */
    var splitValue by mutableStateOf(positiveText(original?.split_value))

    /** The start in the form's zone, as text; both empty when none is set. */
    var scheduledDate by mutableStateOf("")
    /**
     * The init block fills both start fields from the original once the properties above are set
     * up.
     */
    var scheduledTime by mutableStateOf("")

    /** Optional for every type. */
    var timeCap by mutableStateOf(positiveText(original?.time_cap_seconds))
    var countsAsTest by mutableStateOf(original?.counts_as_test ?: false)
    var handicap by mutableStateOf(original?.handicap ?: false)
    var teamSize by mutableStateOf(positiveText(original?.team_size, "2"))
    /**
     * Only "sum" is kept from the original; any other value, empty included, becomes "average".
     */
    var teamScoring by mutableStateOf(original?.team_scoring?.takeIf { it == "sum" } ?: "average")
    /**
     * The leg count is how many legs the original has, or 4 when it has none.
     */
    var legs by mutableStateOf(original?.legs?.size?.takeIf { it > 0 }?.toString() ?: "4")
    /**
     * Every relay or biathlon leg shares one value and unit, so only the original's first leg
     * seeds them.
     */
    var legValue by
        mutableStateOf(positiveText(original?.legs?.firstOrNull()?.value_, "500"))
    /**
     * Only "calories" is kept; any other unit becomes "distance".
     */
    var legUnit by mutableStateOf(original?.legs?.firstOrNull()?.unit?.takeIf { it == "calories" } ?: "distance")
    /**
     * Rest is floored at 6 seconds, so an original leg with 3 seconds shows 6. This matches the
     * floor that validate and toInput enforce.
     */
    var restSeconds by
        mutableStateOf(original?.legs?.firstOrNull()?.let { "${it.rest_seconds.coerceAtLeast(6)}" } ?: "6")
    /** The original's legs, when every one of them names a machine. */
    private val machineLegs = original?.legs?.takeIf { legs ->
        legs.isNotEmpty() && legs.all { it.machine.isNotEmpty() }
    }
    /**
     * Machine legs number two or three: an original with 5 machine legs shows 3, one with a single
     * machine leg shows 2, and none shows 3.
     */
    var machineLegCount by mutableStateOf(machineLegs?.size?.coerceIn(2, 3)?.toString() ?: "3")
    /**
     * Three slots are kept even when the count is 2, so switching back to 3 restores the third
     * machine. A slot the original lacks takes the default machine at the same index.
     */
    val legMachines = mutableStateListOf(*Array(3) { machineLegs?.getOrNull(it)?.machine ?: DEFAULT_MACHINES[it] })
    /**
     * Each slot shows the original leg's value, or "500" when that leg is missing or not positive.
     */
    val legValues =
        mutableStateListOf(
            *Array(3) { positiveText(machineLegs?.getOrNull(it)?.value_, "500") },
        )

    /**
     * With no original value, the form defaults to 3 rounds of 60 seconds with one elimination per
     * round.
     */
    var eliminationRounds by mutableStateOf(positiveText(original?.elimination_rounds, "3"))
    var eliminationSeconds by mutableStateOf(positiveText(original?.elimination_seconds, "60"))
    var eliminationsPerRound by mutableStateOf(positiveText(original?.eliminations_per_round, "1"))

    /**
     * The 12_000 centisecond default shows as "2:00.0".
     */
    var startPace by mutableStateOf(formatPace(original?.pace_boat?.start_pace_cs ?: 12_000))
    var headStart by mutableStateOf("${original?.pace_boat?.head_start_m ?: 0}")
    /** Signed seconds, kept on the pace boat as centiseconds. */
    var changeSeconds by mutableStateOf(formatSeconds(original?.pace_boat?.change_cs ?: 0))
    var changeEvery by mutableStateOf("${original?.pace_boat?.change_every_seconds ?: 0}")
    var stopWhenCaught by mutableStateOf(original?.pace_boat?.stop_when_caught ?: false)

    /**
     * The battle delta defaults to 50 when the original has no positive value.
     */
    var battleDelta by mutableStateOf(positiveText(original?.battle_delta_m, "50"))

    /**
     * Only validate() sets this, so it reflects the last validation, not the current text.
     */
    var problems by mutableStateOf<Map<RaceField, FieldProblem>>(emptyMap())
        private set

    /**
     * This runs after the properties above are initialized, so the start fields change only when
     * Dates.localOf reads the original's scheduled_at in the form's zone; otherwise both stay
     * empty.
     */
    init {
        Dates.localOf(original?.scheduled_at.orEmpty(), zone)?.let { time ->
            scheduledDate = Dates.formatDate(time.toLocalDate())
            scheduledTime = Dates.formatTime(time.toLocalTime())
        }
    }

    val isNew: Boolean get() = original == null
    /**
     * A new race may edit everything, while an existing one takes its scope from its own editable
     * value.
     */
    val editable: Editable = original?.let { Editable.of(it.editable) } ?: Editable.All

    /** Whether the form asks for the field for the current race type. */
    fun shown(field: RaceField): Boolean = when (field) {
        // Types in DERIVED_LENGTH hide the overall duration and split.
        RaceField.DurationType, RaceField.DurationValue, RaceField.SplitValue ->
            raceType !in DERIVED_LENGTH
        RaceField.TeamSize -> raceType in TEAM_TYPES
        // Of the TEAM_TYPES, erg_battle and tug_of_war ask for a team size but not a scoring.
        RaceField.TeamScoring -> raceType == "team" || raceType == "team_elimination"
        RaceField.Legs -> raceType == "relay" || raceType == "biathlon"
        RaceField.LegValue ->
            raceType == "relay" || raceType == "biathlon" || raceType == "mixed_ergs"
        RaceField.LegUnit -> raceType == "relay" || raceType == "biathlon" || raceType in MACHINE_LEG_TYPES
        RaceField.MachineLegCount, RaceField.LegMachines -> raceType in MACHINE_LEG_TYPES
        // Only multi_activity has per-leg values; mixed_ergs gives every machine leg the single
        // LegValue, as machineLegs() shows.
        RaceField.LegValues -> raceType == "multi_activity"
        RaceField.RestSeconds -> raceType == "biathlon"
        RaceField.EliminationRounds, RaceField.EliminationSeconds, RaceField.EliminationsPerRound ->
            raceType == "elimination" || raceType == "team_elimination"
        RaceField.StartPace, RaceField.HeadStart, RaceField.ChangeSeconds, RaceField.ChangeEvery,
        RaceField.StopWhenCaught -> raceType == "pace_boat"
        RaceField.BattleDelta -> raceType == "erg_battle" || raceType == "tug_of_war"
        else -> true
    }

    /** Without a connectivity to ask, the form counts as online. */
    val online: Boolean get() = connectivity?.canEdit ?: true

    /** Offline, no field can be edited. */
    fun enabled(field: RaceField): Boolean =
        online &&
            when (editable) {
                // Even with full rights, the race type is locked once the race exists.
                Editable.All -> field != RaceField.RaceType || isNew
                // NameAndStart leaves only the name, date and time editable.
                Editable.NameAndStart -> field in START_FIELDS
                Editable.None -> false
            }

    /**
     * Saving needs only edit rights; submitting also needs to be online.
     */
    val canSave: Boolean get() = editable != Editable.None
    val canSubmit: Boolean get() = canSave && online

    /**
     * A new form can never delete, because its original is null.
     */
    val canDelete: Boolean get() = original?.deletable == true && online

    /** Whether nothing is wrong; what is wrong is kept in [problems], one problem per field. */
    fun validate(): Boolean {
        // The map is built fresh on each call, so a problem fixed by editing disappears at the
        // next validate().
        val found = mutableMapOf<RaceField, FieldProblem>()

        /** A field the form does not ask for, or that cannot be edited, cannot be wrong. */
        fun check(field: RaceField, problem: FieldProblem?) {
            // Hidden or locked fields are skipped, so a blank team size on an individual race
            // blocks nothing.
            if (problem != null && enabled(field) && shown(field)) found[field] = problem
        }

        check(RaceField.Name, if (name.isBlank()) FieldProblem.Required else null)
        check(RaceField.DurationValue, positive(durationValue, required = true))
        check(RaceField.SplitValue, positive(splitValue, required = false))
        check(RaceField.TimeCap, positive(timeCap, required = false))
        check(RaceField.TeamSize, positive(teamSize, required = true))
        // The positive check runs first, and only a valid number above MAX_LEGS gives TooLarge:
        // "51" gives TooLarge and "abc" gives NotANumber.
        check(
            RaceField.Legs,
            positive(legs, required = true) ?: if ((int(legs) ?: 0) > MAX_LEGS) FieldProblem.TooLarge else null,
        )
        check(RaceField.LegValue, positive(legValue, required = true))
        check(RaceField.RestSeconds, atLeast(restSeconds, 6))
        // The count is parsed exactly as machineLegs() parses it, so only the slots that will be
        // sent are checked.
        val count = int(machineLegCount)?.coerceIn(2, 3) ?: 3
        // With a count of 2, the slots rower, rower, skierg give OneMachine, because the unused
        // third slot is ignored.
        check(
            RaceField.LegMachines,
            if (legMachines.take(count).distinct().size < 2) FieldProblem.OneMachine else null,
        )
        // Only the first failing slot's problem is reported, since each field holds one problem.
        check(
            RaceField.LegValues,
            legValues.take(count).firstNotNullOfOrNull { positive(it, required = true) },
        )
        check(RaceField.EliminationRounds, atLeast(eliminationRounds, 2))
        check(RaceField.EliminationSeconds, atLeast(eliminationSeconds, 10))
        check(RaceField.EliminationsPerRound, positive(eliminationsPerRound, required = true))
        // parsePace also rejects zero, so "0:00" gives NotAPace.
        check(RaceField.StartPace, if (parsePace(startPace) == null) FieldProblem.NotAPace else null)
        check(RaceField.HeadStart, atLeast(headStart, 0))
        // The change may be negative and may use a comma as its decimal separator.
        check(RaceField.ChangeSeconds, if (parseDecimal(changeSeconds) == null) FieldProblem.NotANumber else null)
        check(RaceField.ChangeEvery, atLeast(changeEvery, 0))
        check(RaceField.BattleDelta, positive(battleDelta, required = true))

        // The date and the time travel together: either is nothing, or a valid one.
        if (scheduledDate.isNotBlank() || scheduledTime.isNotBlank()) {
            // When only one of the two is filled, the blank one is flagged.
            if (scheduledDate.isBlank() || scheduledTime.isBlank()) {
                check(
                    if (scheduledDate.isBlank()) RaceField.ScheduledDate else RaceField.ScheduledTime,
                    FieldProblem.DateAndTime,
                )
            } else {
                // When both are filled, each is parsed separately, so both can be flagged at once.
                check(RaceField.ScheduledDate, if (Dates.parseDate(scheduledDate) == null) FieldProblem.NotADate else null)
                check(RaceField.ScheduledTime, if (Dates.parseTime(scheduledTime) == null) FieldProblem.NotATime else null)
            }
        }

        problems = found
        return found.isEmpty()
    }

    /** The start as the server takes it, or empty when none is set. */
    fun scheduledAt(): String {
        // An unreadable or blank date or time means no start is sent.
        val date = Dates.parseDate(scheduledDate) ?: return ""
        val time = Dates.parseTime(scheduledTime) ?: return ""
        return Dates.isoInstant(date, time, zone)
    }

    /** A restricted edit changes only what it may on top of the original. */
    fun toInput(): RaceInput {
        val base = original
        // All other fields come from the original unchanged, even if the form's text differs.
        if (base != null && editable == Editable.NameAndStart) {
            return base.toInput().copy(
                name = name.trim(),
                scheduled_at = scheduledAt(),
            )
        }
        // With no edit rights, the original is sent again as it stands.
        if (base != null && editable == Editable.None) return base.toInput()

        // A non-numeric leg count falls back to 1, and coerceAtLeast(1) below lifts zero or a
        // negative count to one leg.
        val legCount = int(legs) ?: 1
        // One leg is repeated for every relay or biathlon leg. Rest applies only to biathlon and
        // is floored at 6 seconds, so "4" becomes 6.
        val legTemplate =
            RaceLeg(
                unit = legUnit,
                value_ = int(legValue) ?: 0,
                rest_seconds = if (raceType == "biathlon") (int(restSeconds) ?: 6).coerceAtLeast(6) else 0,
            )
        // Every field hidden for the type goes out as 0 or empty, while the time cap is sent for
        // every type because it is always shown.
        return RaceInput(
            name = name.trim(),
            race_type = raceType,
            duration_type = if (shown(RaceField.DurationType)) durationType else "",
            duration_value = if (shown(RaceField.DurationValue)) int(durationValue) ?: 0 else 0,
            split_value = if (shown(RaceField.SplitValue)) int(splitValue) ?: 0 else 0,
            scheduled_at = scheduledAt(),
            legs =
                when {
                    // Machine types send one leg per used slot, relay and biathlon repeat the
                    // template legCount times, and other types send no legs.
                    shown(RaceField.LegMachines) -> machineLegs()
                    shown(RaceField.Legs) -> List(legCount.coerceAtLeast(1)) { legTemplate }
                    else -> emptyList()
                },
            team_size = if (shown(RaceField.TeamSize)) int(teamSize) ?: 0 else 0,
            team_scoring = if (shown(RaceField.TeamScoring)) teamScoring else "",
            elimination_rounds = if (shown(RaceField.EliminationRounds)) int(eliminationRounds) ?: 0 else 0,
            elimination_seconds = if (shown(RaceField.EliminationSeconds)) int(eliminationSeconds) ?: 0 else 0,
            eliminations_per_round =
                if (shown(RaceField.EliminationsPerRound)) int(eliminationsPerRound) ?: 0 else 0,
            pace_boat =
                if (raceType == "pace_boat") {
                    // An unparsable pace falls back to 12_000, and the change converts to
                    // centiseconds, so "-0,5" gives -50.
                    PaceBoat(
                        start_pace_cs = parsePace(startPace) ?: 12_000,
                        head_start_m = int(headStart) ?: 0,
                        change_cs = ((parseDecimal(changeSeconds) ?: 0.0) * 100).roundToInt(),
                        change_every_seconds = int(changeEvery) ?: 0,
                        stop_when_caught = stopWhenCaught,
                    )
                } else {
                    // Every type other than pace_boat sends no pace boat.
                    null
                },
            battle_delta_m = if (shown(RaceField.BattleDelta)) int(battleDelta) ?: 0 else 0,
            time_cap_seconds = int(timeCap) ?: 0,
            counts_as_test = countsAsTest,
            handicap = handicap,
        )
    }

    /**
     * Builds 2 or 3 legs in slot order, all sharing legUnit. mixed_ergs gives each leg the single
     * legValue, while multi_activity takes each slot's own legValues entry. A count of "5" is
     * coerced to 3, so the index stays within the three slots.
     */
    private fun machineLegs(): List<RaceLeg> {
        val count = int(machineLegCount)?.coerceIn(2, 3) ?: 3
        return List(count) { index ->
            RaceLeg(
                unit = legUnit,
                value_ = int(if (raceType == "multi_activity") legValues[index] else legValue) ?: 0,
                machine = legMachines[index],
            )
        }
    }

    companion object {
        val DERIVED_LENGTH = setOf("relay", "biathlon", "elimination", "team_elimination", "mixed_ergs", "multi_activity")
        val MACHINE_LEG_TYPES = setOf("mixed_ergs", "multi_activity")
        val MACHINES = listOf("rower", "skierg", "bikeerg")
        /**
         * New forms start with the three machines in list order, one per slot.
         */
        val DEFAULT_MACHINES = MACHINES

        val TEAM_TYPES = setOf("team", "team_elimination", "erg_battle", "tug_of_war")
        /**
         * These are the only fields a NameAndStart race may edit.
         */
        val START_FIELDS = setOf(RaceField.Name, RaceField.ScheduledDate, RaceField.ScheduledTime)

        const val MAX_LEGS = 50

        /** "2:03.5" or plain seconds, as centiseconds; null unless it parses to more than zero. */
        fun parsePace(text: String): Int? {
            val clean = text.trim()
            // One part is plain seconds, so "125.5" gives 12550. Two parts are minutes and
            // seconds, so "2:03.5" gives (120 + 3.5) * 100 = 12350. More than one colon gives
            // null.
            val cs = when (clean.split(":").size) {
                1 -> parseDecimal(clean.split(":")[0])?.let { (it * 100).roundToInt() }
                2 -> {
                    val min = clean.split(":")[0].trim().toIntOrNull() ?: return null
                    val sec = parseDecimal(clean.split(":")[1]) ?: return null
                    ((min * 60 + sec) * 100).roundToInt()
                }
                else -> null
            }
            return cs?.takeIf { it > 0 }
        }

        /** Centiseconds as "m:ss.t", rounded to tenths. */
        fun formatPace(cs: Int): String {
            // Rounds half up to tenths and then splits the result: 12350 becomes 1235 tenths,
            // which is 2 minutes, 3 seconds and 5 tenths, giving "2:03.5".
            val tenths = (cs + 5) / 10
            val min = tenths / 600
            val sec = (tenths % 600) / 10
            val dec = tenths % 10
            return "$min:${sec.toString().padStart(2, '0')}.$dec"
        }

        /** Centiseconds as signed seconds ("1.2", "-0.5"). */
        fun formatSeconds(cs: Int): String {
            val sign = if (cs < 0) "-" else ""
            val a = kotlin.math.abs(cs)
            val s = a / 100
            // Trailing zeros of the hundredths are dropped: -50 gives "-0.5", 120 gives "1.2", 300
            // gives "3" and 5 gives "0.05".
            val rest = (a % 100).toString().padStart(2, '0').trimEnd('0')
            return sign + s + if (rest.isEmpty()) "" else ".$rest"
        }

        /** Accepts a comma as well as a point for the decimal separator. */
        fun parseDecimal(text: String): Double? =
            text.trim().replace(',', '.').takeIf { it.isNotEmpty() }?.toDoubleOrNull()
    }
}
