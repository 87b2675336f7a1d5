package app.caltetor.erg.desktop.projector

import app.caltetor.erg.desktop.ui.RaceFormState
import app.caltetor.erg.desktop.ui.machineName
import app.caltetor.proto.v1.erg.RaceFrame
import app.caltetor.proto.v1.erg.RaceState
import app.caltetor.proto.v1.erg.RegattaRace
import app.caltetor.proto.v1.erg.ResultRow

/**
 * The pure view-model behind the projector “big screen”: the **live** race, the **next** race’s lineup,
 * or — between races — the **just-finished** results.
 *
 * Everything here is a pure function of the [RaceState], the [RaceFrame] and the regatta’s races.
 */
object BigScreen {

    /** Steps where a race is on right now (live screen). */
    val LIVE_STEPS = setOf("ready", "racing", "false_start")

    /** Steps that put the spotlight on the next lineup. */
    val UPCOMING_STEPS = setOf("entries_open", "entries_closed", "warm_up")

    /** Steps that settle on the finished view. */
    val END_STEPS = setOf("finished", "stopped")

    /** Which race the big screen follows. */
    fun focus(races: List<RegattaRace>): ScreenFocus = ScreenFocus(
        live = races.firstOrNull { it.step in LIVE_STEPS },
        next = races.firstOrNull { it.step in UPCOMING_STEPS },
        last = races.lastOrNull { it.step == "finished" },
    )

    /**
     * The live lanes, merged. Each lane above 0 comes straight off [state] (the registered rig);
     * the [frame]’s sample for that lane, when it has one, gives the live distance/pace/watts/stroke rate
     * and leg, with the distance falling back to the frame’s lane position. The position gives the
     * `place` (only a `> 0` rank counts), whether the lane finished, and its `gap`. Non-positive pace,
     * watts and stroke rate read as null. Sorted by lane ([LaneOrder.Lane]) or by finish
     * [place][ScreenLane.place] — placed lanes in order, the unplaced after in lane order ([LaneOrder.Place]).
     */
    fun lanes(state: RaceState?, frame: RaceFrame?, order: LaneOrder): List<ScreenLane> {
        // Keyed by lane number; if a frame repeats a lane, associateBy keeps the last entry.
        val live = frame?.lanes.orEmpty().associateBy { it.lane }
        // Samples are keyed the same way, so a lane can have a sample without a position, or the
        // reverse.
        val sampled = frame?.samples.orEmpty().associateBy { it.lane }
        // Only lanes registered in the state appear. A frame lane with no matching state lane is
        // dropped, and lanes numbered 0 or below are skipped.
        val lanes = state?.lanes.orEmpty()
            .filter { it.lane > 0 }
            .map { l ->
                val f = live[l.lane]
                val s = sampled[l.lane]
                // Distance prefers the sample over the position and rounds to whole metres, e.g.
                // 499.6 → 500.
                ScreenLane(
                    lane = l.lane,
                    name = l.name,
                    device = l.device,
                    machine = l.machine,
                    place = f?.place?.takeIf { it > 0 },
                    finished = f?.finished ?: false,
                    distanceM = (s?.distance_m ?: f?.distance_m)?.let { Math.round(it).toInt() },
                    paceCs = s?.pace_cs?.takeIf { it > 0 },
                    watts = s?.watts?.takeIf { it > 0 },
                    strokeRate = s?.stroke_rate?.takeIf { it > 0 },
                    gap = f?.gap,
                    leg = s?.leg_index,
                )
            }
        return when (order) {
            LaneOrder.Lane -> lanes.sortedBy { it.lane }
            // Finish order: a determined place first, unplaced after; ties fall back to lane order.
            LaneOrder.Place -> lanes.sortedWith(compareBy<ScreenLane>({ it.place == null }, { it.place }, { it.lane }))
        }
    }

    /** The per-leg machine sequence of a mixed regatta (empty otherwise). */
    fun legMachines(race: RegattaRace): List<String> =
        if (race.race_type in setOf("mixed_ergs", "multi_activity")) race.legs.map { it.machine } else emptyList()

    /** A lane’s active leg as `<machine> n/total`, or null when it has no leg or the leg has no machine. */
    fun legText(lane: ScreenLane, machines: List<String>): String? {
        val leg = lane.leg ?: return null
        // A non-mixed race passes an empty list, so every lane gets null here; an out-of-range leg
        // does too.
        val machine = machines.getOrNull(leg) ?: return null
        // Legs are zero-based: leg 1 of three machines reads "2/3".
        return "${machineName(machine)} ${leg + 1}/${machines.size}"
    }

    /**
     * On a bikeerg-only race the displayed pace is per **1000 m**, so the value is ×2 of pace_cs.
     */
    fun pacePer1000(lanes: List<ScreenLane>): Boolean =
        lanes.isNotEmpty() && lanes.all { it.machine == "bikeerg" }

    /** A lane’s formatted pace readout, or null — bikeerg races read per 1000 m, else per 500 m. */
    fun paceText(lane: ScreenLane, per1000: Boolean): String? =
        lane.paceCs?.let { RaceFormState.formatPace(if (per1000) it * 2 else it) }

    /** Whether a gap reads in calories (energy duration) rather than time. */
    fun gapInCalories(durationType: String): Boolean =
        durationType == "calories" || durationType == "time_calories"

    /** Lanes for the recap: rows still `entered` excluded; placed rows by place, the rest after, ties by lane. */
    fun results(rows: List<ResultRow>): List<ResultRow> =
        rows.filter { it.status != "entered" }
            .sortedWith(compareBy({ it.place <= 0 }, { it.place }, { it.lane }))

    /** Formats ms as m:ss.t, or as h:mm:ss from an hour up; empty for a non-positive time. */
    fun clockMs(ms: Long): String {
        if (ms <= 0) return ""
        // Truncates rather than rounds: 125,499 ms gives 1254 tenths and 125 s, so it reads
        // "2:05.4".
        val totalTenths = ms / 100
        val totalSec = totalTenths / 10
        val s = totalSec % 60
        // From 3600 s the tenths are dropped: 3,725,000 ms reads "1:02:05".
        return if (totalSec >= 3600) {
            "${totalSec / 3600}:${(totalSec / 60 % 60).toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
        } else {
            "${totalSec / 60}:${s.toString().padStart(2, '0')}.${totalTenths % 10}"
        }
    }

    /** A result row’s /500 split: the wire `pace_cs` when present, else derived from `time_ms`/`distance_m`. */
    fun resultPace(row: ResultRow): String = when {
        // pace_cs is in centiseconds, so ×10 gives ms, e.g. 10550 → 105,500 ms → "1:45.5".
        row.pace_cs > 0 -> clockMs(row.pace_cs * 10L)
        // Scales the average to 500 m: 420,000 ms over 2000 m → 105,000 ms → "1:45.0".
        row.time_ms > 0 && row.distance_m > 0.0 -> clockMs(Math.round(row.time_ms / row.distance_m * 500))
        else -> ""
    }
}
