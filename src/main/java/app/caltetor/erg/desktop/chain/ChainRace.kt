/*
 * Runs one race across a chain of ergs and publishes its state as `View` snapshots. `start`
 * connects the ergs one by one, checks each serial against the lane's expected serial, then starts
 * the link and feeds its messages through `inbox` to a single handler. Claimed lanes are reported
 * and named, then driven by race commands, with delayed commands timed by a clock offset taken
 * from pings. Racing ergs are read by a `ChainPoller`. Results are saved to `ResultStore` before
 * they are sent, and pending ones are resent on a timer. All erg calls go through the `chain`
 * mutex, and every state change ends in `publish`.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.ChainPoller
import app.caltetor.core.pm5.Pm5Race
import app.caltetor.erg.desktop.update.RaceActivity
import app.caltetor.proto.v1.erg.BoatInfo
import app.caltetor.proto.v1.erg.ChainIn
import app.caltetor.proto.v1.erg.ChainOut
import app.caltetor.proto.v1.erg.DeviceInfo
import app.caltetor.proto.v1.erg.LaneStatus
import app.caltetor.proto.v1.erg.LoadRace
import app.caltetor.proto.v1.erg.Pong
import app.caltetor.proto.v1.erg.RaceCommand
import app.caltetor.proto.v1.erg.RaceState

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A race run from chain messages over the hardware and the link.
 */
class ChainRace(
    val raceId: String,
    internal val hardware: ChainHardware,
    internal val link: ChainLink,
    private val results: ResultStore,
    private val guard: RaceActivity,
    parent: CoroutineContext,
    private val pollMs: Long = POLL_MS,
    private val resendMs: Long = RESEND_MS,
) {
    /**
     * Outcome of comparing the serial read at connect with the lane's expected serial: an empty
     * read gives MISSING, a match OK and any other value SWAPPED.
     */
    enum class Check {
        UNCHECKED,
        OK,
        SWAPPED,
        MISSING
    }

    /**
     * Per-lane progress: WAITING or NOT_READY after connect, STARTING when `start` picks the lane,
     * RACING on its first polled sample, and FINISHED once `finish` gets a result from the erg.
     */
    enum class Stage {
        CONNECTING,
        WAITING,
        NOT_READY,
        STARTING,
        RACING,
        FALSE_START,
        FINISHED,
        KICKED,
    }

    /**
     * Immutable per-lane snapshot built by `publish`; `serial` is the device's serial only when
     * the check is OK, otherwise the lane's expected serial.
     */
    data class LaneView(
        val lane: Int,
        val serial: String,
        val found: String?,
        val check: Check,
        val held: Boolean,
        val refused: Boolean,
        val stage: Stage,
        val reasons: List<String>,
        val sample: Pm5Race.Sample?,
        val place: Int,
        val result: ResultStore.State?,
    )

    /**
     * Whole-race snapshot emitted on `view`: the phase, the last race step, and lanes in lane
     * order.
     */
    data class View(
        val phase: Phase,
        val step: String?,
        val lanes: List<LaneView>,
    )

    /**
     * Connecting until the ergs are connected and the link is started, then Running; Stopped comes
     * from `stop`, and Failed from `fail`, which does nothing once Stopped.
     */
    sealed interface Phase {
        data object Connecting : Phase

        data object Running : Phase

        data object Stopped : Phase

        data class Failed(
            val message: String?,
        ) : Phase
    }

    /**
     * Mutable state of one lane, changed by the inbox handler, the poller and launched coroutines
     * alike.
     */
    internal class Lane(
        val erg: ChainErg,
    ) {
        val lane get() = erg.lane
        var device: Pm5Race.Device? = null
        var check = Check.UNCHECKED
        var found: String? = null
        var stage = Stage.CONNECTING
        var reasons: List<String> = emptyList()
        var refusedReported = false
        var name: String? = null
        var sample: Pm5Race.Sample? = null
        var place: Int = 0
        /**
         * MIN_VALUE means no field status has been sent to this erg yet.
         */
        var lastStatusMs = Long.MIN_VALUE

        /** Where this lane's result stands in the store. */
        var result: ResultStore.State? = null

        /** Silent to the poller until it answers again. */
        var lost = false

        /**
         * A null device gives false, because `null == false` is false, so only lanes with a
         * connected device whose firmware is known not to be too old are usable.
         */
        val usable: Boolean get() = check == Check.OK && device?.firmwareTooOld == false
    }

    /**
     * Keyed by lane number; if two ergs share a lane, the later one wins.
     */
    private val lanes = hardware.ergs.associate { it.lane to Lane(it) }

    /**
     * The SupervisorJob is a child of the parent's job, so one failed child does not cancel its
     * siblings; an uncaught exception goes to `fail` and `stop` cancels everything.
     */
    private val scope =
        CoroutineScope(parent + SupervisorJob(parent[Job]) + CoroutineExceptionHandler { _, e -> fail(e.message) })

    /** Serialises access to the ergs, one at a time. */
    private val chain = Mutex()

    /**
     * Unlimited, so `trySend` from callbacks never fails for lack of room; one coroutine in
     * `start` drains it, so `state` and `out` never run at the same time.
     */
    internal val inbox = Channel<Any>(capacity = Channel.UNLIMITED)

    /** Lanes with a result send in flight. */
    private val sending = mutableSetOf<Int>()

    /**
     * Lanes granted by the last claim ack; the set is replaced whole, never changed in place, so a
     * loop over it sees one consistent set.
     */
    @Volatile private var held: Set<Int> = emptySet()

    /**
     * Lanes the last claim ack refused; only shown in the view.
     */
    @Volatile private var refused: Set<Int> = emptySet()

    /** Lanes named by the last lane map; null until the first one. */
    @Volatile private var entered: Set<Int>? = null

    /**
     * Lane-to-name map from the latest lane map, read by `nameErgs`.
     */
    @Volatile private var laneNames: Map<Int, String> = emptyMap()

    /**
     * Last loaded race; "prepare" does nothing without it.
     */
    @Volatile private var load: LoadRace? = null

    /**
     * Last boat info; while it is null, `pollLane` pushes no field status to the ergs.
     */
    @Volatile private var field: BoatInfo? = null

    /**
     * Last race step; while it is null, `resend` sends nothing.
     */
    @Volatile private var step: String? = null

    @Volatile private var phase: Phase = Phase.Connecting

    /**
     * Phone clock minus server clock at the last ping, added to a delayed command's server time.
     * Example: phone 10_000 and server 9_800 give 200, so utc 12_000 fires at phone 12_200.
     */
    @Volatile private var offsetMs = 0L

    /**
     * The current poller's job; `poll` replaces it, and warm_up, false_start, `stop` and `fail`
     * cancel it.
     */
    private var polling: Job? = null

    private val _view = MutableStateFlow(View(Phase.Connecting, null, emptyList()))
    val view: StateFlow<View> = _view.asStateFlow()

    /**
     * Holds the guard before anything else runs. The link starts only after every erg has been
     * connected, so claims never see a lane that is still connecting.
     */
    fun start() {
        guard.hold(raceId)
        publish()
        scope.launch {
            connectErgs()
            // Pings come back through `onOut`; every other message goes to the inbox.
            link.start(::onOut) { inbox.trySend(it) }
            phase = Phase.Running
            publish()
            // The single consumer of the inbox.
            launch { for (event in inbox) handle(event) }
            // Claims again on every change of `joined` to true, rejoins included.
            launch { link.joined.collect { if (it) claim() } }
            launch { resendLoop() }
        }
    }

    /**
     * Marks the race Stopped before closing the link, so a failure raised while closing cannot
     * turn it into Failed. Errors from `link.stop` and `hardware.close` are swallowed, so the
     * guard is still released and the scope cancelled.
     */
    suspend fun stop() {
        polling?.cancel()
        phase = Phase.Stopped
        publish()
        runCatching { link.stop() }
        runCatching { hardware.close() }
        guard.release(raceId)
        scope.cancel()
    }

    /** Trust whatever is in this lane. */
    fun acceptSwap(lane: Int) {
        // Acts only on a SWAPPED lane: it accepts the present erg, recomputes its reasons and
        // claims again so the lane is offered to the link.
        val l = lanes[lane] ?: return
        if (l.check != Check.SWAPPED) return
        l.check = Check.OK
        l.found = null
        l.reasons = notReadyReasons(l)
        l.stage = if (l.reasons.isEmpty()) Stage.WAITING else Stage.NOT_READY
        publish()
        scope.launch { claim() }
    }

    /** Check again after someone swaps the plastic. */
    fun claimAgain() {
        // Claims on the scope without waiting for the ack.
        scope.launch { claim() }
    }

    private suspend fun connectErgs() {
        // One erg at a time, in lane order.
        for (l in lanes.values.sortedBy { it.lane }) {
            // Each connect holds the chain mutex, so no other erg call overlaps it.
            val device = erg { l.erg.connect() }
            l.device = device
            l.check =
                when {
                    device.serial == "" -> Check.MISSING
                    device.serial == l.erg.serial -> Check.OK
                    else -> Check.SWAPPED
                }
            if (l.check == Check.SWAPPED) l.found = device.serial
            l.stage = Stage.WAITING
            l.reasons = notReadyReasons(l)
            // A lane starts as WAITING and drops to NOT_READY if any reason applies.
            if (l.reasons.isNotEmpty()) l.stage = Stage.NOT_READY
            publish()
        }
    }

    /**
     * Reasons come in a fixed order: firmware first, then refusal.
     */
    private fun notReadyReasons(l: Lane): List<String> =
        buildList {
            if (l.device?.firmwareTooOld == true) add("firmware")
            if (l.erg.refused) add(ChainMessages.REFUSED)
        }

    /** The chain mutex, over every erg in turn. */
    private suspend fun <T> erg(block: suspend () -> T): T = chain.withLock { block() }

    /**
     * OK lanes plus lanes with pending results, so a lane whose erg is no longer OK can still
     * deliver a stored result. Example: OK [1, 3] and pending [3, 2] give [1, 2, 3].
     */
    private fun claimable(): List<Int> {
        val ergs = lanes.values.filter { it.check == Check.OK }.map { it.lane }
        val pending = results.pending(raceId).map { it.lane }
        return (ergs + pending).distinct().sorted()
    }

    /**
     * A null ack leaves everything unchanged. Otherwise the held lanes are reported, named, and
     * their pending results resent, in that order.
     */
    internal suspend fun claim() {
        val ack = link.claim(claimable()) ?: return
        held = ack.lanes.toSet()
        refused = ack.refused.toSet()
        publish()
        for (lane in held) report(lane)
        nameErgs()
        resend()
    }

    /**
     * A lane that never got a device reports nothing.
     */
    private suspend fun report(lane: Int) {
        val l = lanes[lane] ?: return
        val device = l.device ?: return
        link.send(ChainIn(lane, device = ChainMessages.deviceInfo(device)))
        link.send(ChainIn(lane, status = LaneStatus(l.reasons.isEmpty(), l.reasons)))
    }

    /**
     * Pings are answered here, not through the inbox, so a pong is never delayed behind queued
     * events.
     */
    internal fun onOut(out: ChainOut) {
        val ping = out.ping
        if (ping == null) {
            inbox.trySend(out)
            return
        }
        // One read for both the offset and the pongs.
        val phone = hardware.nowMs()
        // Read once, so the offset and the pongs use the same phone time.
        offsetMs = phone - ping.server_ms
        // Each held lane answers the ping with its own pong.
        for (lane in held) {
            scope.launch {
                link.send(ChainIn(lane, pong = Pong(ping.server_ms, phone)))
            }
        }
    }

    /**
     * Events of any other type are ignored.
     */
    internal suspend fun handle(event: Any) {
        when (event) {
            is RaceState -> state(event)
            is ChainOut -> out(event)
        }
    }

    private fun state(s: RaceState) {
        step = s.step
        // Back before the start: results still pending for this race are dropped.
        if (s.step in BEFORE_START && results.pending(raceId).isNotEmpty()) {
            results.discardPending(raceId)
            for (l in lanes.values) if (l.result == ResultStore.State.PENDING) l.result = null
        }
        publish()
    }

    /**
     * One message may carry several parts; they are applied in this order: load, lane map,
     * command, delayed command, boat info.
     */
    private suspend fun out(o: ChainOut) {
        o.load_race?.let { load = it }
        o.lane_map?.let { map ->
            laneNames = map.lanes.associate { it.lane to it.name }
            nameErgs()
            // Claim again only when the entered lanes change, not on the first map.
            val now = map.lanes.map { it.lane }.toSet()
            val was = entered
            entered = now
            // Example: a first map of [1, 2] is only stored. A later map of [1, 2, 3] claims
            // again, and the same set sent again does not.
            if (was != null && was != now) claim()
        }
        o.command?.let { command(it) }
        o.delayed?.let { d -> d.command?.let { c ->
            val at = d.utc_ms + offsetMs
            scope.launch {
                // A delayed start gets the phone time itself and hands it to the hardware; any
                // other delayed command waits until that time and then runs.
                if (c.command == "start") {
                    start(at, c)
                } else {
                    hardware.waitUntil(at)
                    command(c)
                }
            }
        } }
        o.boat_info?.let { bi ->
            field = bi
            // Boat-info lanes with no matching lane are ignored.
            for (p in bi.lanes) lanes[p.lane]?.place = p.place
            publish()
        }
    }

    /**
     * Writes a name only to held, usable lanes with a non-empty name that differs from the last
     * one written, so the same name is not sent twice.
     */
    private suspend fun nameErgs() {
        for (lane in held) {
            val l = lanes[lane] ?: continue
            val name = laneNames[lane] ?: continue
            if (name.isEmpty() || name == l.name || !l.usable) continue
            l.name = name
            erg { l.erg.name(lane, name) }
        }
        reportRefusals()
    }

    /**
     * Held lanes that are usable, in the iteration order of `held`.
     */
    internal fun racing(): List<Lane> = held.mapNotNull { lanes[it] }.filter { it.usable }

    /**
     * An unknown command changes nothing but still publishes.
     */
    internal suspend fun command(c: RaceCommand) {
        when (c.command) {
            "warm_up" -> {
                polling?.cancel()
                for (l in racing()) {
                    erg { l.erg.warmUp() }
                    // Warm-up keeps NOT_READY lanes as they are and clears the sample and place of
                    // every lane.
                    if (l.stage != Stage.NOT_READY) l.stage = Stage.WAITING
                    l.sample = null
                    l.place = 0
                }
            }
            "prepare" -> {
                // Without a loaded race, this returns without preparing or publishing.
                val spec = ChainMessages.spec(load ?: return)
                for (l in racing()) erg { l.erg.prepare(spec) }
                reportRefusals()
            }
            "sync" -> {
                for (l in racing()) erg { l.erg.sync() }
                reportRefusals()
            }
            "false_start" -> {
                polling?.cancel()
                // Only lanes in play receive a false start; finished or kicked lanes are left
                // alone.
                for (l in racing().filter { it.stage in IN_PLAY }) {
                    erg { l.erg.falseStart() }
                    l.stage = Stage.FALSE_START
                }
            }
            "stop" ->
                for (l in racing().filter { c.lanes.isEmpty() || it.lane in c.lanes }) {
                    // An empty lane list in the command stops every racing lane.
                    if (l.stage !in IN_PLAY && l.stage != Stage.FALSE_START) continue
                    // A lane not yet racing counts as abandoned.
                    finish(l, abandoned = l.stage != Stage.RACING)
                }
            "kick" ->
                for (l in racing().filter { it.lane in c.lanes }) l.stage = Stage.KICKED
        }
        // Published once, after the whole command.
        publish()
    }

    /** Reports, once each, racing lanes whose erg refused race commands. */
    private suspend fun reportRefusals() {
        // `refusedReported` makes each refusal be sent once, and nothing here clears it.
        for (l in racing()) {
            if (l.erg.refused && !l.refusedReported) {
                l.refusedReported = true
                l.reasons = notReadyReasons(l)
                l.stage = Stage.NOT_READY
                link.send(ChainIn(l.lane, status = LaneStatus(false, l.reasons)))
            }
        }
        publish()
    }

    /**
     * Only WAITING lanes start, so NOT_READY, FALSE_START and KICKED lanes sit this race out. With
     * none waiting, it returns before polling begins.
     */
    internal suspend fun start(
        atMs: Long,
        c: RaceCommand,
    ) {
        val starting = racing().filter { it.stage == Stage.WAITING }
        if (starting.isEmpty()) return
        starting.forEach { it.stage = Stage.STARTING }
        publish()
        // The hardware start holds the chain mutex, so no poll or other erg call runs during it.
        erg { hardware.start(starting.map { it.erg }, atMs, Pm5Race.StartDelays(c.ready_ms, c.attention_ms, c.row_ms)) }
        poll()
    }

    /**
     * Cancels any earlier poller, so at most one polls at a time.
     */
    private fun poll() {
        polling?.cancel()
        val clock =
            object : Pm5Race.Io {
                // Only timing goes through this clock; it exchanges no frames.
                override suspend fun exchange(frame: ByteArray) = null
                override suspend fun waitUntil(phoneMs: Long) = hardware.waitUntil(phoneMs)
                override fun nowMs() = hardware.nowMs()
            }
        val poller =
            ChainPoller(
                clock,
                {
                    // The poller gets the lane list when it calls this function, so it sees stages
                    // as they are at that moment.
                    racing()
                        .filter { it.stage == Stage.STARTING || it.stage == Stage.RACING }
                        .map { l -> ChainPoller.Lane(l.lane) { pollLane(l) } }
                },
                pollMs,
            )
        // The poller reports silent lanes through `lose`.
        polling = scope.launch { poller.run { silent -> lose(silent) } }
    }

    /** Marks held lanes that went silent as lost. */
    internal fun lose(silent: Set<Int>) {
        // Only held lanes not already lost, so LOST is added to a lane's reasons once.
        val newly = silent.mapNotNull { lanes[it] }.filter { !it.lost && it.lane in held }
        if (newly.isEmpty()) return
        for (l in newly) {
            l.lost = true
            l.reasons = l.reasons + LOST
            // An empty device info for the lost lane.
            scope.launch { link.send(ChainIn(l.lane, device = DeviceInfo())) }
        }
        publish()
    }

    /** Reads one erg on the chain mutex and routes its sample. */
    internal suspend fun pollLane(l: Lane): Pm5Race.Sample? {
        // With no sample, nothing changes and a lost lane stays lost.
        val sample = erg { pollLaneSample(l) } ?: return null
        // A lost lane that answers has LOST removed and is reported again in full.
        if (l.lost) {
            l.lost = false
            l.reasons = l.reasons - LOST
            scope.launch { report(l.lane) }
        }
        l.sample = sample
        if (l.stage == Stage.STARTING) l.stage = Stage.RACING
        // Every sample is shown live.
        publish()
        scope.launch { link.send(ChainIn(l.lane, data_ = ChainMessages.sample(sample))) }
        val info = field
        val now = hardware.nowMs()
        // The erg gets field status at most once per STATUS_MS, and at once the first time.
        if (info != null && (l.lastStatusMs == Long.MIN_VALUE || now - l.lastStatusMs >= STATUS_MS)) {
            l.lastStatusMs = now
            erg { pollLaneStatus(l, info) }
        }
        when {
            sample.falseStart -> l.stage = Stage.FALSE_START
            sample.finished -> finish(l, abandoned = false)
        }
        return sample
    }

    private suspend fun finish(
        l: Lane,
        abandoned: Boolean,
    ) {
        // A lane can be finished by a stop command and also by its own sample. A lane that is
        // already finished is left alone, checked again on the chain mutex that both calls wait on.
        if (l.stage == Stage.FINISHED) return
        // The second check runs on the mutex, so only one of two racing callers gets the erg's
        // result; the other gets null and returns.
        val result = erg {
            if (l.stage == Stage.FINISHED) return@erg null
            l.erg.finish(abandoned).also { l.stage = Stage.FINISHED }
        } ?: return
        // Stored before it is sent.
        val stored = results.save(raceId, l.lane, ChainMessages.result(result))
        l.result = stored.state
        publish()
        // Sent on its own coroutine, so `finish` returns without waiting for the link.
        scope.launch { send(stored) }
    }

    private suspend fun send(stored: ResultStore.Stored) {
        // Results of lanes not held are kept pending.
        if (stored.lane !in held) return
        // `sending` stops `finish` and the resend loop from sending the same lane twice at once.
        if (!synchronized(sending) { sending.add(stored.lane) }) return
        try {
            // No answer leaves the result pending for a resend.
            when (link.send(ChainIn(stored.lane, result = stored.result))) {
                Sent.OK -> settle(stored, ResultStore.State.SENT)
                Sent.REFUSED -> settle(stored, ResultStore.State.REFUSED)
                Sent.NO_ANSWER -> Unit
            }
        } finally {
            synchronized(sending) { sending.remove(stored.lane) }
        }
    }

    private fun settle(
        stored: ResultStore.Stored,
        state: ResultStore.State,
    ) {
        when (state) {
            // Both outcomes take the result off the pending list only as far as the store's `sent`
            // and `refused` do; the lane then shows the final state.
            ResultStore.State.SENT -> results.sent(stored)
            else -> results.refused(stored)
        }
        lanes[stored.lane]?.result = state
        publish()
    }

    /** Sends every pending result of this race, once joined and past the start. */
    private suspend fun resend() {
        // Nothing is sent while the link is not joined or no step has arrived yet.
        if (!link.joined.value) return
        val s = step ?: return
        if (s in BEFORE_START) return
        for (stored in results.pending(raceId)) send(stored)
    }

    internal suspend fun resendLoop() {
        // The loop waits before each try, so the first resend comes `resendMs` after start; it
        // ends when the scope is cancelled.
        while (scope.coroutineContext.job.isActive) {
            delay(resendMs)
            resend()
        }
    }

    /**
     * Cancels polling and stops the link, but leaves the hardware and the guard to `stop`.
     */
    internal fun fail(message: String?) {
        if (phase is Phase.Stopped) return
        phase = Phase.Failed(message)
        polling?.cancel()
        publish()
        scope.launch { runCatching { link.stop() } }
    }

    /**
     * Rebuilds the whole snapshot each time; a snapshot equal to the current one changes nothing
     * for collectors.
     */
    internal fun publish() {
        val list =
            lanes.values.sortedBy { it.lane }.map { l ->
                LaneView(
                    lane = l.lane,
                    serial = l.device?.serial?.takeIf { l.check == Check.OK } ?: l.erg.serial,
                    found = l.found,
                    check = l.check,
                    held = l.lane in held,
                    refused = l.lane in refused,
                    stage = l.stage,
                    reasons = l.reasons,
                    sample = l.sample,
                    place = l.place,
                    result = l.result,
                )
            }
        _view.value = View(phase, step, list)
    }

    companion object {
        /**
         * The poll interval for racing ergs.
         */
        const val POLL_MS = 500L
        /**
         * The minimum gap between field status pushes to one erg.
         */
        const val STATUS_MS = 1000L
        /**
         * The gap between resend attempts.
         */
        const val RESEND_MS = 5000L
        /**
         * The reason added to a lane while its erg is silent.
         */
        const val LOST = "pm5_disconnected"

        /** Steps before the start. */
        val BEFORE_START = setOf("entries_open", "entries_closed", "warm_up", "ready")

        /**
         * Stages a false start or a stop command still acts on.
         */
        private val IN_PLAY = setOf(Stage.WAITING, Stage.STARTING, Stage.RACING)
    }
}
