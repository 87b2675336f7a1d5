/*
 * Unit tests for RaceFormState, the text-based form behind a race. They cover which fields show
 * for each race type, how validate records one problem per shown field, and how a restricted edit
 * keeps everything but the name and start from the original race. They also cover how paces parse
 * and format. The tests set string properties directly and read shown, enabled, problems and
 * toInput, so no UI is involved.
 */
package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.ui.FieldProblem.DateAndTime
import app.caltetor.erg.desktop.ui.FieldProblem.NotANumber
import app.caltetor.erg.desktop.ui.FieldProblem.OneMachine
import app.caltetor.erg.desktop.ui.FieldProblem.Required
import app.caltetor.erg.desktop.ui.FieldProblem.TooSmall
import app.caltetor.erg.desktop.ui.RaceFormState.Companion.formatPace
import app.caltetor.erg.desktop.ui.RaceFormState.Companion.formatSeconds
import app.caltetor.erg.desktop.ui.RaceFormState.Companion.parsePace
import app.caltetor.proto.v1.erg.PaceBoat
import app.caltetor.proto.v1.erg.RegattaRace
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RaceFormStateTest {
    @Test
    fun `fields are shown per race type`() {
        // The default race type shows a duration and hides legs.
        val form = RaceFormState()
        assertTrue(form.shown(RaceField.DurationValue))
        assertFalse(form.shown(RaceField.Legs))
        // A relay swaps the duration for legs and also hides the rest time.
        form.raceType = "relay"
        assertFalse(form.shown(RaceField.DurationValue))
        assertTrue(form.shown(RaceField.Legs) && !form.shown(RaceField.RestSeconds))
        // A pace boat race shows both a start pace and a duration.
        form.raceType = "pace_boat"
        assertTrue(form.shown(RaceField.StartPace) && form.shown(RaceField.DurationValue))
    }

    @Test
    fun `validate keeps one problem per shown field`() {
        // Legs is not asked for an individual race, so its bad text is no problem.
        val form = RaceFormState().apply {
            // Each field carries one fault: a blank name, a zero duration, a non-numeric split, a
            // time with no date, and bad legs text.
            name = " "; durationValue = "0"; splitValue = "x"; scheduledTime = "9:00"; legs = "x"
        }
        // validate returns false whenever any problem is recorded.
        assertFalse(form.validate())
        // The missing date with a given time is reported once, under ScheduledDate, as
        // DateAndTime.
        assertEquals(
            mapOf(
                RaceField.Name to Required,
                RaceField.DurationValue to TooSmall,
                RaceField.SplitValue to NotANumber,
                RaceField.ScheduledDate to DateAndTime,
            ),
            form.problems,
        )
        // State carries over between calls. Duration and split still hold bad text, yet they raise
        // no problem under mixed ergs, and the earlier problems are gone.
        form.apply {
            raceType = "mixed_ergs"; name = "Mix"; scheduledDate = "2027-01-16"
            machineLegCount = "2"; legMachines[1] = "rower"
        }
        // With two machine legs and the second set to rower, the only problem left is OneMachine
        // on the leg machines.
        assertFalse(form.validate())
        assertEquals(mapOf(RaceField.LegMachines to OneMachine), form.problems)
    }

    @Test
    fun `a restricted edit changes only the name and start of the original`() {
        val original = RegattaRace(
            id = "r1",
            name = "Old",
            race_type = "individual",
            duration_type = "distance",
            duration_value = 2000,
            editable = "name_and_start",
        )
        // Passing UTC fixes the zone, which is why the expected start ends in Z.
        val form = RaceFormState(original, ZoneOffset.UTC)
        // The editable value "name_and_start" enables the schedule fields but locks duration and
        // race type.
        assertTrue(form.enabled(RaceField.ScheduledTime) && !form.enabled(RaceField.DurationValue)
            && !form.enabled(RaceField.RaceType))
        // The name gets padding and the duration is changed; the locked duration change must not
        // reach the output.
        form.apply { name = " New "; durationValue = "500"; scheduledDate = "2027-01-16"; scheduledTime = "10:00" }
        // The expected input is the original's own, with only the trimmed name and the UTC start
        // replaced.
        assertEquals(original.toInput().copy(name = "New", scheduled_at = "2027-01-16T10:00:00Z"), form.toInput())
    }

    @Test
    fun `paces parse from minutes or seconds and show in tenths`() {
        // Paces are in hundredths of a second: 2:03.5 is 123.5 s, so 12 350.
        assertEquals(12_350, parsePace("2:03.5"))
        // A bare number is read as seconds: 95 s gives 9 500.
        assertEquals(9_500, parsePace("95"))
        // A zero pace and a value with three colon parts both give null.
        assertNull(parsePace("0"))
        assertNull(parsePace("1:2:3"))
        // Output shows tenths: 12 345 is 123.45 s and formats as 2:03.5.
        assertEquals("2:03.5", formatPace(12_345))
        // Signed seconds keep the minus sign: -50 hundredths shows as -0.5.
        assertEquals("-0.5", formatSeconds(-50))
        // The change accepts a comma as the decimal mark and a sign, so -0,25 becomes -25
        // hundredths.
        val form = RaceFormState().apply { raceType = "pace_boat"; startPace = "1:50"; changeSeconds = "-0,25" }
        assertEquals(PaceBoat(start_pace_cs = 11_000, change_cs = -25), form.toInput().pace_boat)
        // Loading a race turns the stored pace back into text: 11 000 hundredths is 1:50.0.
        assertEquals("1:50.0", RaceFormState(RegattaRace(pace_boat = PaceBoat(start_pace_cs = 11_000))).startPace)
    }
}
