package app.caltetor.core.pm5

import app.caltetor.core.pm5.CsafeRace.long
import app.caltetor.core.pm5.CsafeRace.short
import app.caltetor.core.pm5.CsafeRace.u32
import app.caltetor.core.pm5.CsafeRace.wrap

/**
 * One PM5 on a chain, raced in CSAFE extended frames sent to its venue-map [address] over [io].
 * An erg that does not answer gives a device with an empty serial, no sample and a zero result.
 */
class Pm5Race(private val io: Io, val address: Int) {
    /** The byte link to the chain, and its clock. */
    interface Io {
        /** Sends one frame; the answer's bytes, or null when nothing answered. */
        suspend fun exchange(frame: ByteArray): ByteArray?

        /** Suspends until [phoneMs] on this clock. */
        suspend fun waitUntil(phoneMs: Long)

        /** This clock's now, ms. */
        fun nowMs(): Long
    }

    /** What the erg tells about itself on connect. */
    data class Device(
        val serial: String,
        val model: String,
        val firmware: String,
        val machine: String,
        val firmwareTooOld: Boolean,
    )

    /** One live reading: times in ms, distances in metres, paces in hundredths of a second per 500 m. */
    data class Sample(
        val raceMs: Long,
        val distanceMeters: Double,
        val calories: Int,
        val paceCs: Int,
        val averagePaceCs: Int,
        val strokeRate: Int,
        val lastSplitMeters: Double,
        val lastSplitMs: Long,
        val falseStart: Boolean,
        val finished: Boolean,
    )

    /** The race the server loads: duration and split in metres, calories or seconds by [durationType]. */
    data class RaceSpec(
        val durationType: String,
        val durationValue: Int,
        val splitValue: Int,
        val csafeRaceType: Int,
        val pollMs: Long,
        val timeCapSeconds: Int,
        val startType: String,
    )

    /** When ready, attention and row come after the start instant, ms. */
    data class StartDelays(
        val readyMs: Long,
        val attentionMs: Long,
        val rowMs: Long,
    )

    /** True once the erg rejected a race command; it then rows only a countdown start of its own. */
    var countdownStart = false
        private set

    private var machine = ""
    private var startType = 0
    private var falseStarted = false

    /** Sets the erg's date and time and reads who it is. */
    suspend fun connect(year: Int, month: Int, day: Int, hour: Int, minute: Int): Device {
        val r = send(
            short(CsafeRace.GET_VERSION),
            wrap(
                CsafeRace.SET_PM_CFG,
                long(
                    CsafeRace.SET_DATETIME,
                    (hour + 11) % 12 + 1,
                    minute,
                    hour / 12,
                    month,
                    day,
                    year shr 8,
                    year and 0xFF,
                ),
            ),
            wrap(
                CsafeRace.GET_PM_CFG,
                short(CsafeRace.GET_FW_VERSION),
                short(CsafeRace.GET_HW_ADDRESS),
                short(CsafeRace.GET_ERGMACHINETYPE),
            ),
        ) ?: return Device("", "", "", "", false)
        val firmware = r.data[CsafeRace.GET_FW_VERSION]?.toString(Charsets.US_ASCII)?.trim { it <= ' ' }.orEmpty()
        val type = r.num(CsafeRace.GET_ERGMACHINETYPE, size = 1).toInt()
        machine = when {
            type >= 192 -> "bike"
            type >= 128 -> "skierg"
            else -> "rower"
        }
        val major = firmware.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        return Device(
            r.num(CsafeRace.GET_HW_ADDRESS).toString(),
            "PM${r.num(CsafeRace.GET_VERSION, 2, 1)}",
            firmware,
            machine,
            major < MIN_FIRMWARE,
        )
    }

    /** Shows [name] for [lane] on the erg's race screen. */
    suspend fun lane(lane: Int, name: String) {
        send(
            wrap(
                CsafeRace.SET_PM_DATA,
                long(
                    CsafeRace.SET_RACEPARTICIPANT,
                    lane,
                    *name.take(NAME_MAX).map { it.code and 0x7F }.toIntArray(),
                ),
            ),
        )
    }

    /** Sets the erg's tick clock (hundredths of a second) to this clock. */
    suspend fun sync() {
        send(wrap(CsafeRace.SET_PM_CFG, long(CsafeRace.SET_TICKTIME, *u32(io.nowMs() / 10))))
    }

    /** Loads the race's workout and puts the erg on its race start screen. */
    suspend fun prepare(spec: RaceSpec) {
        startType = if (spec.startType == "countdown") 1 else 0
        val (workout, unit, scale) = when (spec.durationType) {
            "calories" -> Triple(FIXED_CALORIES, 0x40, 1)
            "time_calories", "time_distance" -> Triple(FIXED_TIME, 0x00, 100)
            else -> Triple(FIXED_DISTANCE, 0x80, 1)
        }
        send(
            wrap(
                CsafeRace.SET_PM_CFG,
                long(CsafeRace.SET_WORKOUTTYPE, workout),
                long(CsafeRace.SET_WORKOUTDURATION, unit, *u32(spec.durationValue.toLong() * scale)),
                long(CsafeRace.SET_SPLITDURATION, unit, *u32(spec.splitValue.toLong() * scale)),
                long(CsafeRace.SET_RACETYPE, spec.csafeRaceType),
                long(CsafeRace.SET_RACEDATASAMPLETICKS, *u32(spec.pollMs / 10)),
                long(CsafeRace.CONFIGURE_WORKOUT, 1),
                long(CsafeRace.SET_SCREENSTATE, SCREEN_WORKOUT, PREPARE_TO_RACE_START),
            ),
            wrap(
                CsafeRace.SET_PM_DATA,
                long(
                    CsafeRace.SET_RACECONTROLPARAMS,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    *u32(spec.timeCapSeconds.toLong()),
                ),
            ),
        )
    }

    /** Lets the erg row freely until the race is prepared. */
    suspend fun warmUp() {
        falseStarted = false
        send(
            wrap(
                CsafeRace.SET_PM_CFG,
                long(CsafeRace.SET_WORKOUTTYPE, JUST_ROW),
                long(CsafeRace.SET_SCREENSTATE, SCREEN_WORKOUT, PREPARE_TO_ROW),
            ),
        )
    }

    /** Reads the race as the erg sees it now; null when it does not answer. */
    suspend fun poll(): Sample? {
        val r = send(
            wrap(
                CsafeRace.GET_PM_DATA,
                short(CsafeRace.GET_RACE_DATA),
                short(CsafeRace.GET_TOTAL_AVG_CALORIES),
                short(CsafeRace.GET_TOTAL_AVG_500MPACE),
                short(CsafeRace.GET_LAST_SPLITTIME),
                short(CsafeRace.GET_LAST_SPLITDISTANCE),
                short(CsafeRace.GET_WORKOUTSTATE),
            ),
        ) ?: return null
        // Race data: tick (4), metres ×10 (4), pace (2), elapsed (4), stroke rate, race state, battery,
        // stroke state, rowing, EPM status, operation type, start state.
        val race = CsafeRace.GET_RACE_DATA
        if (r.num(race, 21, 1) == FALSE_START_STATE) falseStarted = true
        return Sample(
            raceMs = r.num(race, 10) * 10,
            distanceMeters = r.num(race, 4) / 10.0,
            calories = r.num(CsafeRace.GET_TOTAL_AVG_CALORIES).toInt(),
            paceCs = r.num(race, 8, 2).toInt(),
            averagePaceCs = r.num(CsafeRace.GET_TOTAL_AVG_500MPACE).toInt(),
            strokeRate = r.num(race, 14, 1).toInt(),
            lastSplitMeters = r.num(CsafeRace.GET_LAST_SPLITDISTANCE) / 10.0,
            lastSplitMs = r.num(CsafeRace.GET_LAST_SPLITTIME) * 10,
            falseStart = falseStarted,
            finished = r.num(CsafeRace.GET_WORKOUTSTATE, size = 1) == WORKOUT_END,
        )
    }

    /** Shows up to four other racers' places and gaps on the erg. */
    suspend fun status(field: List<CsafeRace.RacerStatus>) {
        val racers = (0 until 4).flatMap { i ->
            field.getOrNull(i)?.let { listOf(it.lane, it.place) + u32(it.gap).toList() } ?: List(6) { 0 }
        }
        send(wrap(CsafeRace.SET_PM_DATA, long(CsafeRace.SET_RACESTATUS, *racers.toIntArray(), 0, 0, 0, 0, 0)))
    }

    /** Stops this erg's race for a false start. */
    suspend fun falseStart() {
        falseStarted = true
        send(wrap(CsafeRace.SET_PM_CFG, long(CsafeRace.SET_SCREENSTATE, SCREEN_WORKOUT, RESET_RACE)))
    }

    /** Reads the erg's result with its splits; an abandoned race is ended on the erg first. */
    suspend fun finish(abandoned: Boolean): RaceLaneResult {
        if (abandoned) send(
            wrap(
                CsafeRace.SET_PM_CFG,
                long(CsafeRace.SET_SCREENSTATE, SCREEN_WORKOUT, TERMINATE_WORKOUT),
            ),
        )
        val r = send(
            wrap(
                CsafeRace.GET_PM_DATA,
                short(CsafeRace.GET_WORKTIME),
                short(CsafeRace.GET_WORKDISTANCE),
                short(CsafeRace.GET_TOTAL_AVG_CALORIES),
                short(CsafeRace.GET_TOTAL_AVG_STROKERATE),
                short(CsafeRace.GET_WORKOUTTYPE),
                long(CsafeRace.GET_CURRENT_WORKOUT, 0),
            ),
        ) ?: CsafeRace.Reply(0, emptyMap())
        val splits = mutableListOf<RaceLaneResult.Split>()
        while (true) {
            // Split record: structure, number, byte count, then time ×100 (4), metres ×10 (4), calories (2),
            // strokes (2), rest seconds (2), stroke rate.
            val s = send(
                wrap(
                    CsafeRace.GET_PM_CFG,
                    long(CsafeRace.GET_CURRENT_LOG_STRUCTURE, SPLIT_LOG, splits.size + 1),
                ),
            ) ?: break
            val id = CsafeRace.GET_CURRENT_LOG_STRUCTURE
            if (s.num(id, 2, 1) < SPLIT_BYTES) break
            splits += RaceLaneResult.Split(
                splits.size + 1, s.num(id, 3) * 10, s.num(id, 7) / 10.0, s.num(id, 11, 2).toInt(),
                s.num(id, 13, 2).toInt(), s.num(id, 15, 2).toInt(), s.num(id, 17, 1).toInt(),
            )
        }
        val hash = r.data[CsafeRace.GET_CURRENT_WORKOUT]?.take(8)?.joinToString("") { "%02x".format(it) }
        return RaceLaneResult(
            machine,
            r.num(CsafeRace.GET_WORKOUTTYPE, size = 1).toInt(),
            r.num(CsafeRace.GET_WORKTIME) * 10,
            r.num(CsafeRace.GET_WORKDISTANCE) / 10.0,
            r.num(CsafeRace.GET_TOTAL_AVG_CALORIES).toInt(),
            r.num(CsafeRace.GET_TOTAL_AVG_STROKERATE, size = 1).toInt(),
            splits,
            hash,
            falseStarted,
            abandoned,
        )
    }

    /** Sends [commands] in one frame to this erg over [via]; a rejection marks [countdownStart]. */
    private suspend fun send(vararg commands: ByteArray, via: Io = io): CsafeRace.Reply? {
        val contents = commands.fold(byteArrayOf()) { a, c -> a + c }
        val reply = via.exchange(CsafeRace.frame(address, contents))
            ?.let(CsafeRace::unframe)
            ?.let(CsafeRace::reply) ?: return null
        if (reply.rejected) countdownStart = true
        return reply
    }

    companion object {
        /** Firmware majors below this predate the race commands sent here. */
        const val MIN_FIRMWARE = 32

        private const val NAME_MAX = 16
        private const val JUST_ROW = 1
        private const val FIXED_DISTANCE = 3
        private const val FIXED_TIME = 5
        private const val FIXED_CALORIES = 10
        const val SCREEN_WORKOUT = 1
        private const val PREPARE_TO_ROW = 1
        private const val TERMINATE_WORKOUT = 2
        private const val PREPARE_TO_RACE_START = 5
        private const val RESET_RACE = 9
        private const val WORKOUT_END = 10L
        private const val FALSE_START_STATE = 3L
        private const val SPLIT_LOG = 1
        private const val SPLIT_BYTES = 15

        /**
         * Arms every erg in [races] with one start: ready, attention and row at [atMs] plus [delays],
         * in the tick clock [sync] set.
         */
        suspend fun startTogether(io: Io, races: List<Pm5Race>, atMs: Long, delays: StartDelays) {
            val ticks = listOf(delays.readyMs, delays.attentionMs, delays.rowMs)
                .flatMap { u32((atMs + it) / 10).toList() }
            for (race in races) {
                race.send(
                    wrap(
                        CsafeRace.SET_PM_CFG,
                        long(CsafeRace.SET_RACESTARTPARAMS, race.startType, 0, *ticks.toIntArray()),
                    ),
                    via = io,
                )
            }
        }
    }
}
