package app.caltetor.erg.desktop.ui

import app.caltetor.proto.v1.erg.RaceInput
import app.caltetor.proto.v1.erg.RegattaRace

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
private fun Int?.positiveText(fallback: String = ""): String = this?.takeIf { it > 0 }?.toString() ?: fallback

/** The trimmed text as a whole number, or null. */
private fun String.int_(): Int? = trim().toIntOrNull()

/** A count that must be at least one; blank is a problem only when the field is required. */
private fun positive(raw: String, required: Boolean): FieldProblem? = when {
	// Blank is checked before parsing, so an empty optional field passes instead of giving
	// NotANumber. " 3 " passes because the text is trimmed, "0" gives TooSmall and "x" gives
	// NotANumber.
	raw.isBlank() -> if (required) FieldProblem.Required else null
	(raw.int_() ?: return FieldProblem.NotANumber) < 1 -> FieldProblem.TooSmall
	else -> null
}

/** A required count that must be at least [min]. */
private fun atLeast(raw: String, min: Int): FieldProblem? = when {
	// Blank is always Required here. With min 2, "1" gives TooSmall and "2" passes.
	raw.isBlank() -> FieldProblem.Required
	(raw.int_() ?: return FieldProblem.NotANumber) < min -> FieldProblem.TooSmall
	else -> null
}
