/*
 * Names each input of the race form; RaceFormState keys its problems map by these values and
 * decides for each one whether it is shown and enabled.
 */
package app.caltetor.erg.desktop.ui

/**
 * A field of the race form.
 */
enum class RaceField {
	Name,
	RaceType,
	DurationType,
	DurationValue,
	SplitValue,
	ScheduledDate,
	ScheduledTime,
	TimeCap,
	CountsAsTest,
	Handicap,
	TeamSize,
	TeamScoring,
	Legs,
	LegValue,
	LegUnit,
	RestSeconds,
	MachineLegCount,
	LegMachines,
	LegValues,
	EliminationRounds,
	EliminationSeconds,
	EliminationsPerRound,
	StartPace,
	HeadStart,
	ChangeSeconds,
	ChangeEvery,
	StopWhenCaught,
	BattleDelta,
}
