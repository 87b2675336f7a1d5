/*
 * Tests the projector in two ways: the composed big screen against a mock API and a ProjectorFeed,
 * and the BigScreen helpers that merge lanes, order results and format clocks and paces. The feed
 * takes schedule snapshots and race states with their times. A race state overlays the schedule
 * only while it is newer. A step turning finished asks for one refresh and puts that race in
 * focus.
 */
package app.caltetor.erg.desktop.projector

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.caltetor.core.design.CaltetorTheme
import app.caltetor.erg.desktop.ui.MockApi
import app.caltetor.erg.desktop.ui.ok
import app.caltetor.proto.v1.erg.Entry
import app.caltetor.proto.v1.erg.EntryList
import app.caltetor.proto.v1.erg.LanePosition
import app.caltetor.proto.v1.erg.LaneSample
import app.caltetor.proto.v1.erg.LaneState
import app.caltetor.proto.v1.erg.RaceFrame
import app.caltetor.proto.v1.erg.RaceResults
import app.caltetor.proto.v1.erg.RaceState
import app.caltetor.proto.v1.erg.RegattaRace
import app.caltetor.proto.v1.erg.ResultRow
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ProjectorTest {
    private val lanes = listOf(LaneState(1, "Anna Stroke", "", "rower"), LaneState(2, "Ben Bow", "", "rower"))

    @Test
    fun `the big screen shows the live lanes, then the results and the next lineup`() = runComposeUiTest {
        var resultsAsked = 0
        // The mock answers the entries call directly and counts results calls: the first gets an
        // empty list, and later ones get the two finished rows.
        val api = MockApi { call, _ ->
            when {
                call == "GET /races/r1/entries" ->
                    ok(EntryList(listOf(Entry("e1", 1, "Anna Stroke"), Entry("e2", 2, "Ben Bow"))))
                // The chain's results reach the server after the step turns finished.
                resultsAsked++ == 0 -> ok(RaceResults())
                else -> ok(RaceResults(listOf(
                    ResultRow(1, 2, "finished", 412_300, 2000.0, 10_308),
                    ResultRow(2, 1, "finished", 398_700, 2000.0, 9_968),
                )))
            }
        }
        val feed = ProjectorFeed()
        feed.onSchedule(
            listOf(
                RegattaRace("r1", "Open 2000 m", step = "racing"),
                RegattaRace("r2", "Juniors 500 m", step = "entries_open"),
            ),
            1_000,
        )
        // Held in compose state so the test can switch the race being shown.
        val state = mutableStateOf<RaceState?>(RaceState("r1", "racing", lanes))
        val frame = RaceFrame(
            listOf(LanePosition(2, 1, false, 520.0, 0.0), LanePosition(1, 2, false, 500.0, 1.5)),
            listOf(LaneSample(1, 500.0, 10_500, 300, 30), LaneSample(2, 520.0, 10_000, 350, 31)),
        )
        setContent {
            CaltetorTheme(dark = true) {
                ProjectorContent("Winter Erg Sprint", feed, state.value, frame, api.api)
            }
        }

        onNodeWithText("Anna Stroke").assertExists()
        onNodeWithText("1:45.0").assertExists()
        onNodeWithText("+1.5").assertExists()
        // Switching to watts shows lane 1's 300.
        onNodeWithText("Watts").performClick()
        onNodeWithText("300").assertExists()

        // Finishing r1 at 2000 ms and then showing r2 puts up r1's results heading along with the
        // next race's lineup.
        feed.onRaceState(RaceState("r1", "finished"), 2_000)
        state.value = RaceState("r2", "entries_open", listOf(LaneState(1, "Eve Guest")))
        waitUntil(timeoutMillis = 5_000) {
            onAllNodes(hasText("Results: Open 2000 m")).fetchSemanticsNodes().isNotEmpty()
        }
        // The first results call came back empty. After advancing the main clock by 10 s, a later
        // call fetches the finished rows, and 412_300 ms shows as 6:52.3.
        mainClock.advanceTimeBy(10_000)
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("6:52.3")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Up next: Juniors 500 m").assertExists()
        onNodeWithText("Eve Guest").assertExists()
        // The single finished step asked for exactly one refresh.
        assertEquals(1, feed.refreshAsked)
    }

    @Test
    fun `lanes merge state, frame and samples, by lane or by place`() {
        // Lane 0 is dropped and the rest sort by lane. The frame has an entry for lane 9, which is
        // absent from the state, and no position for lane 3.
        val state = RaceState(
            "r1",
            "racing",
            listOf(LaneState(0, "Nobody"), LaneState(3, "C"), LaneState(1, "A"), LaneState(2, "B")),
        )
        val frame = RaceFrame(
            listOf(LanePosition(2, 1, false, 300.0, 0.0), LanePosition(1, 0, false, 200.0, 0.0), LanePosition(9, 2)),
            listOf(LaneSample(1, 499.6, 0, 200, 0)),
        )
        val byLane = BigScreen.lanes(state, frame, LaneOrder.Lane)
        assertEquals(listOf(1, 2, 3), byLane.map { it.lane })
        assertEquals(ScreenLane(1, "A", "", "", null, false, 500, null, 200, null, 0.0, 0), byLane[0])
        // Lane 2 takes its distance, 300, from its position, while lane 3, with neither a position
        // nor a sample, has none.
        assertEquals(listOf(300, null), byLane.drop(1).map { it.distanceM })
        // By place the order is 2, 1, 3, and lane 3, which has no place in the frame, comes last.
        assertEquals(listOf(2, 1, 3), BigScreen.lanes(state, frame, LaneOrder.Place).map { it.lane })
    }

    @Test
    fun `results order and the clocks`() {
        val rows = listOf(
            ResultRow(1, 2, "finished"),
            ResultRow(2, 1, "finished"),
            ResultRow(4, 0, "entered"),
            ResultRow(3, 0, "dnf"),
        )
        // Finished rows sort by place, the dnf row comes after them, and the entered row is left
        // out.
        assertEquals(listOf(2, 1, 3), BigScreen.results(rows).map { it.lane })
        // 125_499 ms shows as 2:05.4, an hour or more adds an hours field, and zero is blank.
        assertEquals(listOf("2:05.4", "1:02:05", ""), listOf(125_499L, 3_725_000L, 0L).map(BigScreen::clockMs))
        // pace_cs is used when set. Otherwise the pace is time per 500 m: 420 s over 2000 m gives
        // 105 s, shown as 1:45.0. With no distance the pace is blank.
        assertEquals(
            listOf("1:45.5", "1:45.0", ""),
            listOf(
                ResultRow(pace_cs = 10_550, time_ms = 1),
                ResultRow(time_ms = 420_000, distance_m = 2000.0),
                ResultRow(time_ms = 420_000),
            ).map(BigScreen::resultPace),
        )
    }

    @Test
    fun `the feed keeps only newer overlay steps and asks one refresh per end step`() {
        val feed = ProjectorFeed()
        feed.onRaceState(RaceState("r1", "racing"), 1_200)
        // A schedule asked at 1500 but saved at 1000 is older than the state from 1200, so racing
        // stays.
        feed.onSchedule(listOf(RegattaRace("r1", step = "entries_open")), askedAtMs = 1_500, savedAtMs = 1_000)
        assertEquals("racing", feed.schedule.single().step)
        // A schedule stamped 1200 is not older than the state, so its step replaces the overlay.
        feed.onSchedule(listOf(RegattaRace("r1", step = "entries_open")), askedAtMs = 1_200)
        assertEquals("entries_open", feed.schedule.single().step)

        feed.onRaceState(RaceState("r1", "finished"), 2_000)
        // A second finished state for the same race asks for no second refresh.
        feed.onRaceState(RaceState("r1", "finished"), 2_100)
        assertEquals(1, feed.refreshAsked)
        assertEquals("r1", feed.focus.last?.id)
    }
}
