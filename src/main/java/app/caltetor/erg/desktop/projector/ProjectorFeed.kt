package app.caltetor.erg.desktop.projector

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.caltetor.proto.v1.erg.RaceState
import app.caltetor.proto.v1.erg.RegattaRace

/**
 * What the big screen knows:
 *  - the **schedule** as last handed in through [onSchedule];
 *  - the **live overlay** between schedules ([onRaceState]), each race's last heard `step` with the
 *    time it was heard.
 */
class ProjectorFeed {

    var races by mutableStateOf<List<RegattaRace>>(emptyList())
        private set

    /** The time passed along with the current schedule to [onSchedule]; null when none was given. */
    var savedAtMs by mutableStateOf<Long?>(null)
        private set

    /** True once any schedule has arrived. */
    var loaded by mutableStateOf(false)
        private set

    /** Counts how often a race moving into an end step has asked for a schedule refresh. */
    var refreshAsked by mutableIntStateOf(0)
        private set

    /**
     * Per race: the `step` last heard live and when it was heard. Kept apart from [races]; entries
     * not newer than an incoming schedule are dropped when it arrives.
     */
    private var heard by mutableStateOf<Map<String, Heard>>(emptyMap())

    /**
     * Takes [races] as the schedule, as of [savedAtMs] or else [askedAtMs], and drops the overlay
     * entries that are not newer than that.
     */
    fun onSchedule(races: List<RegattaRace>, askedAtMs: Long, savedAtMs: Long? = null) {
        // The saved time wins over the asking time: saved 1000, asked 1500 keeps an entry heard at
        // 1200.
        val asOf = savedAtMs ?: askedAtMs
        this.races = races
        this.savedAtMs = savedAtMs
        loaded = true
        // Only strictly newer entries stay; one heard at exactly the schedule's time is dropped
        // and the schedule's step wins.
        heard = heard.filterValues { it.atMs > asOf }
    }

    /** One `RaceState` frame for one race — record its step and the time it was heard. */
    fun onRaceState(state: RaceState, atMs: Long) {
        // Frames without a race id or step change nothing and ask for no refresh.
        if (state.race_id.isEmpty() || state.step.isEmpty()) return
        // Read before the overlay is updated; afterwards it would always equal the new step and no
        // refresh would be asked.
        val previous = stepOf(state.race_id)
        heard = heard + (state.race_id to Heard(state.step, atMs))
        // A race moving into an end step asks for a fresh schedule.
        if (state.step != previous && state.step in BigScreen.END_STEPS) refreshAsked += 1
    }

    /** The schedule the board is drawn from: the races, each with its last heard step applied. */
    val schedule: List<RegattaRace>
        get() = races.map { r ->
            heard[r.id]?.let { r.copy(step = it.step) } ?: r
        }

    /** What is up on the lanes and what is next, derived from [schedule]. */
    val focus: ScreenFocus
        get() = BigScreen.focus(schedule)

    /**
     * The live step wins over the schedule. A race unknown to both gives null, which counts as a
     * change.
     */
    private fun stepOf(raceId: String): String? = heard[raceId]?.step
        ?: races.firstOrNull { it.id == raceId }?.step

    private class Heard(val step: String, val atMs: Long)
}
