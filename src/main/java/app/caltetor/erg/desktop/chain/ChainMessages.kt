package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.CsafeRace
import app.caltetor.core.pm5.Pm5Race
import app.caltetor.core.pm5.RaceLaneResult
import app.caltetor.proto.v1.erg.BoatInfo
import app.caltetor.proto.v1.erg.DeviceInfo
import app.caltetor.proto.v1.erg.LaneResult
import app.caltetor.proto.v1.erg.LaneSplit
import app.caltetor.proto.v1.erg.LoadRace
import app.caltetor.proto.v1.erg.RaceSample

/**
 * Pure shared mappings between the chain-runner and the commander: the lane entries
 * (device/sample/result) and the LoadRace→RaceSpec fold.
 */
public object ChainMessages {
    /** Reason string used when race commands are refused. */
    public const val REFUSED: String = "race_commands_refused"

    /** Folds a [LoadRace] into a [Pm5Race.RaceSpec]; the start type defaults to "standard". */
    public fun spec(l: LoadRace): Pm5Race.RaceSpec = Pm5Race.RaceSpec(
        l.duration_type,
        l.duration_value,
        l.split_value,
        l.csafe_race_type,
        l.poll_ms,
        l.time_cap_seconds,
        l.start?.start_type ?: "standard",
    )

    /**
     * emulated is always false and kind is always "pm5", because this maps a Pm5Race.Device.
     */
    public fun deviceInfo(d: Pm5Race.Device): DeviceInfo = DeviceInfo(
        serial = d.serial,
        model = d.model,
        firmware = d.firmware,
        machine = d.machine,
        firmware_too_old = d.firmwareTooOld,
        emulated = false,
        kind = "pm5",
    )

    /**
     * This is a straight copy with no unit conversion, so units stay as Pm5Race.Sample gives them.
     */
    public fun sample(s: Pm5Race.Sample): RaceSample = RaceSample(
        race_ms = s.raceMs,
        distance_meters = s.distanceMeters,
        calories = s.calories,
        pace_cs = s.paceCs,
        average_pace_cs = s.averagePaceCs,
        stroke_rate = s.strokeRate,
        last_split_meters = s.lastSplitMeters,
        last_split_ms = s.lastSplitMs,
        false_start = s.falseStart,
        finished = s.finished,
    )

    /**
     * Arguments are positional, so their order must match LaneResult's constructor. A null
     * workoutHash is sent as an empty string, and the last argument is always false.
     */
    public fun result(r: RaceLaneResult): LaneResult = LaneResult(
        r.machine,
        r.workoutType,
        r.timeMs,
        r.distanceMeters,
        r.calories,
        r.strokeRate,
        r.splits.map { LaneSplit(it.index, it.timeMs, it.distanceMeters, it.calories, it.strokes, it.restSeconds, it.strokeRate) },
        r.workoutHash ?: "",
        r.falseStart,
        r.abandoned,
        false,
    )

    /** Every other seat as a CSAFE field entry (place/gap), at most four. */
    public fun field(info: BoatInfo, lane: Int): List<CsafeRace.RacerStatus> =
        info.lanes
            .filter { it.lane != lane }
            .take(4)
            .map { CsafeRace.RacerStatus(it.lane, it.place, it.gap.toLong()) }
}
