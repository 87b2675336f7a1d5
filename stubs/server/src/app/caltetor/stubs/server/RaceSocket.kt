// STAND-IN for the caltetor server's Phoenix socket and its erg_race channel: it relays between the
// roles, keeps the race's step and the results the chain sends, nothing more.
package app.caltetor.stubs.server

import app.caltetor.proto.v1.erg.BoatInfo
import app.caltetor.proto.v1.erg.ChainClaim
import app.caltetor.proto.v1.erg.ChainClaimResult
import app.caltetor.proto.v1.erg.ChainIn
import app.caltetor.proto.v1.erg.ChainOut
import app.caltetor.proto.v1.erg.DeviceInfo
import app.caltetor.proto.v1.erg.LanePosition
import app.caltetor.proto.v1.erg.LaneResult
import app.caltetor.proto.v1.erg.LaneSample
import app.caltetor.proto.v1.erg.LaneState
import app.caltetor.proto.v1.erg.LoadRace
import app.caltetor.proto.v1.erg.RaceCommand
import app.caltetor.proto.v1.erg.RaceFrame
import app.caltetor.proto.v1.erg.RaceSample
import app.caltetor.proto.v1.erg.RaceState
import app.caltetor.proto.v1.erg.RaceSummary
import app.caltetor.proto.v1.erg.RaceSummaryList
import app.caltetor.proto.v1.erg.ResultRow
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The socket at `/api/socket/websocket?token=…&vsn=2.0.0` (Phoenix serializer v2; a bad token is
 * refused with 403 before the upgrade) with the `erg_race:{raceId}` channel, and `GET
 * /api/v1/erg/races`, every race of the account.
 */
fun Route.raceSocketRoutes(data: StubData, options: Options) {
    val hub = RaceHub(data)
    route("/api/socket/websocket") {
        install(createRouteScopedPlugin("SocketToken") {
            onCall { call ->
                if (
                    call.request.queryParameters["token"]?.let(data::accountFor) == null
                ) call.respond(HttpStatusCode.Forbidden)
            }
        })
        webSocket {
            val account = data.accountFor(call.request.queryParameters["token"].orEmpty()) ?: return@webSocket
            val joined = mutableMapOf<String, Member>()
            try {
                for (frame in incoming) hub.receive(this, account, joined, frame)
            } finally {
                hub.lock.withLock { joined.values.forEach { hub.leave(it) } }
            }
        }
    }
    get("/api/v1/erg/races") {
        call.guarded(data, options) { account ->
            val races = data.races.values.filter { it.owner == account.id }.sortedBy { it.race.scheduled_at }
            call.respondProto(RaceSummaryList(races.map { r ->
                val v = data.view(r)
                RaceSummary(
                    r.id,
                    v.name,
                    v.race_type,
                    v.duration_type,
                    v.duration_value,
                    v.scheduled_at,
                    v.step,
                    v.entries,
                    r.id.uppercase(),
                )
            }))
        }
    }
}

/** One socket's join of a race channel in a role. */
private class Member(
    val socket: WebSocketSession,
    val raceId: String,
    val topic: String,
    val role: String,
    val joinRef: String,
)

/** A race's live side: who joined, the lanes a chain holds, what the chain reported. */
private class Room {
    val members = mutableListOf<Member>()
    val held = mutableMapOf<Int, Member>()
    val devices = mutableMapOf<Int, DeviceInfo>()
    val samples = mutableMapOf<Int, RaceSample>()
    val finished = mutableListOf<Int>()
    val kicked = mutableSetOf<Int>()
}

private class RaceHub(private val data: StubData) {
    /** Every join, leave and push runs under this lock. */
    val lock = Mutex()
    private val rooms = mutableMapOf<String, Room>()

    suspend fun receive(socket: WebSocketSession, account: Account, joined: MutableMap<String, Member>, frame: Frame) {
        if (frame is Frame.Binary) {
            val (f, payload) = fields(frame.readBytes())
            val (joinRef, ref, topic, event) = f
            val member = joined[topic]?.takeIf { it.joinRef == joinRef }
            val (status, body) = lock.withLock {
                runCatching { member?.let { push(it, event, payload) } }.getOrNull() ?: ("error" to ByteArray(0))
            }
            socket.send(Frame.Binary(true, binary(1, listOf(joinRef, ref, topic, status), body)))
            return
        }
        if (frame !is Frame.Text) return
        val m = Json.parseToJsonElement(frame.readText()).jsonArray
        val (joinRef, ref, topic, event) = m.take(4).map { it.jsonPrimitive.contentOrNull }
        val payload = m[4].jsonObject
        val status = lock.withLock {
            // Here a heartbeat is answered "ok" on any topic, and it needs no joined channel.
            // Phoenix answers heartbeats only on the "phoenix" topic.
            when (event) {
                "heartbeat" -> "ok"
                "phx_join" -> {
                    val race = data.races[topic.orEmpty().removePrefix("erg_race:")]
                        ?.takeIf { topic!!.startsWith("erg_race:") && it.owner == account.id }
                    val role = payload["role"]?.jsonPrimitive?.contentOrNull
                    if (race == null || role !in ROLES || joinRef == null) return@withLock "error"
                    joined.remove(topic!!)?.let { leave(it) }
                    val member = Member(socket, race.id, topic, role!!, joinRef)
                    joined[topic] = member
                    room(race.id).members += member
                    reply(socket, joinRef, ref, topic, "ok")
                    send(member, "state", state(race))
                    // The chain's start: a ping for its clock, the race to load and the entered lanes.
                    if (role == CHAIN) {
                        val lanes = data.entriesOf(race.id).map { ChainOut.LaneMap.Lane(it.entry.lane, it.entry.name) }
                        send(member, "chain", ChainOut(ping = ChainOut.Ping(System.currentTimeMillis())).encode())
                        send(member, "chain", ChainOut(load_race = loadRace(race)).encode())
                        send(member, "chain", ChainOut(lane_map = ChainOut.LaneMap(lanes)).encode())
                    }
                    null
                }
                "phx_leave" -> {
                    joined.remove(topic)?.let { leave(it) }
                    "ok"
                }
                else -> "error"
            }
        } ?: return
        reply(socket, joinRef, ref, topic, status)
    }

    fun leave(member: Member) {
        val room = room(member.raceId)
        room.members -= member
        room.held.values.removeAll { it == member }
    }

    /** Handles [event] from [member]'s role: the status and the reply's payload. */
    private suspend fun push(member: Member, event: String?, payload: ByteArray): Pair<String, ByteArray>? {
        val race = data.races[member.raceId] ?: return null
        val room = room(race.id)
        when {
            member.role == COMMANDER && event == "command" -> {
                val c = RaceCommand.ADAPTER.decode(payload)
                val next = when (c.command) {
                    "warm_up" -> "warm_up"
                    "prepare" -> "ready"
                    "false_start" -> "false_start"
                    "start" -> "racing"
                    "stop" -> if (c.lanes.isEmpty()) "stopped" else race.step
                    "kick" -> race.step.also { room.kicked += c.lanes }
                    else -> return null
                }
                if (c.command == "warm_up" || c.command == "false_start") {
                    room.samples.clear()
                    room.finished.clear()
                    data.results.remove(race.id)
                }
                // The race is loaded again before prepare (it may have been edited); the start goes to the
                // chain after a ping and a sync, as a delayed command with its ready, attention and row.
                val now = System.currentTimeMillis()
                val outs = when (c.command) {
                    "prepare" -> listOf(ChainOut(load_race = loadRace(race)), ChainOut(command = c))
                    "start" -> listOf(
                        ChainOut(ping = ChainOut.Ping(now)),
                        ChainOut(command = RaceCommand("sync")),
                        ChainOut(
                            delayed = ChainOut.Delayed(
                                now + START_LEAD_MS,
                                c.copy(ready_ms = 0, attention_ms = 2_000, row_ms = 4_000),
                            ),
                        ),
                    )
                    else -> listOf(ChainOut(command = c))
                }
                room.members.filter { it.role == CHAIN }.forEach { m -> outs.forEach { send(m, "chain", it.encode()) } }
                step(race, next)
            }
            member.role == CHAIN && event == "chain_claim" -> {
                val entered = data.entriesOf(race.id).map { it.entry.lane }.toSet()
                val (lanes, refused) = ChainClaim.ADAPTER.decode(payload).lanes
                    .partition { it in entered && (room.held[it] ?: member) == member }
                lanes.forEach { room.held[it] = member }
                return "ok" to ChainClaimResult(lanes, refused).encode()
            }
            member.role == CHAIN && event == "chain" -> {
                val m = ChainIn.ADAPTER.decode(payload)
                if (room.held[m.lane] != member) return null
                m.device?.let {
                    room.devices[m.lane] = it
                    broadcast(race.id, "state", state(race))
                }
                m.data_?.let {
                    room.samples[m.lane] = it
                    if (it.false_start && race.step == "racing") step(race, "false_start")
                }
                m.result?.let { keep(race, m.lane, it) }
                if (m.data_?.finished == true || m.result != null) finish(race, m.lane)
                if (m.data_ != null || m.result != null) {
                    broadcast(race.id, "frame", frame(room))
                    val boats = ChainOut(boat_info = BoatInfo(positions(room))).encode()
                    room.members.filter { it.role == CHAIN }.forEach { send(it, "chain", boats) }
                }
            }
            else -> return null
        }
        return "ok" to ByteArray(0)
    }

    /** The race as the chain loads it. */
    private fun loadRace(race: StoredRace) = race.race.let {
        LoadRace(
            it.duration_type,
            it.duration_value,
            it.split_value,
            if (it.duration_type.startsWith("time")) 1 else 0,
            500,
            it.time_cap_seconds,
            LoadRace.Start("standard"),
        )
    }

    /** Keeps [lane]'s result over any earlier one; places go by distance, then time, over the finished. */
    private fun keep(race: StoredRace, lane: Int, r: LaneResult) {
        val pace = if (r.distance_meters > 0) (r.time_ms * 50 / r.distance_meters).toInt() else 0
        val status = if (r.abandoned || r.false_start) "dnf" else "finished"
        val rows = data.results[race.id].orEmpty().filter { it.lane != lane } +
            ResultRow(lane, 0, status, r.time_ms, r.distance_meters, pace)
        val placed = rows.filter { it.status == "finished" }
            .sortedWith(compareBy({ -it.distance_m }, { it.time_ms }))
            .map { it.lane }
        data.results[race.id] = rows.sortedBy { it.lane }.map { it.copy(place = placed.indexOf(it.lane) + 1) }
    }

    private suspend fun finish(race: StoredRace, lane: Int) {
        val room = room(race.id)
        if (lane !in room.finished) room.finished += lane
        val racing = data.entriesOf(race.id).map { it.entry.lane } - room.kicked
        if (race.step == "racing" && room.finished.containsAll(racing)) step(race, "finished")
    }

    private suspend fun step(race: StoredRace, step: String) {
        if (step == race.step) return
        race.step = step
        broadcast(race.id, "state", state(race))
    }

    private fun state(race: StoredRace): ByteArray {
        val devices = room(race.id).devices
        return RaceState(race.id, race.step, data.entriesOf(race.id).map {
            val d = devices[it.entry.lane]
            LaneState(it.entry.lane, it.entry.name, d?.serial.orEmpty(), d?.machine.orEmpty(), d?.kind.orEmpty())
        }).encode()
    }

    /** Places: the finished lanes in finishing order, then the others by distance. */
    private fun positions(room: Room): List<LanePosition> {
        val order = room.finished + room.samples.keys.filter { it !in room.finished }
            .sortedByDescending { room.samples[it]?.distance_meters ?: 0.0 }
        val leader = room.samples.values.maxOfOrNull { it.distance_meters } ?: 0.0
        return order.mapIndexed { i, lane ->
            val d = room.samples[lane]?.distance_meters ?: 0.0
            LanePosition(lane, i + 1, lane in room.finished, d, leader - d)
        }
    }

    private fun frame(room: Room) = RaceFrame(
        positions(room),
        room.samples.map { (lane, s) ->
            LaneSample(lane, s.distance_meters, s.pace_cs, watts(s.pace_cs), s.stroke_rate, 0)
        },
    ).encode()

    /** Concept2's pace-to-power rule: watts = 2.80 / (seconds per metre)^3. */
    private fun watts(paceCs: Int): Int = if (paceCs > 0) (2.8 / Math.pow(paceCs / 50_000.0, 3.0)).toInt() else 0

    private fun room(raceId: String) = rooms.getOrPut(raceId) { Room() }

    private suspend fun broadcast(raceId: String, event: String, payload: ByteArray) {
        for (m in room(raceId).members) {
            // The chain gets `chain` and `state`; commander and viewers `state` and `frame`.
            if (event == "frame" && m.role == CHAIN) continue
            send(m, event, payload)
        }
    }

    private suspend fun send(member: Member, event: String, payload: ByteArray) {
        runCatching { member.socket.send(Frame.Binary(true, binary(2, listOf(member.topic, event), payload))) }
    }

    private suspend fun reply(
        socket: WebSocketSession,
        joinRef: String?,
        ref: String?,
        topic: String?,
        status: String,
    ) {
        val reply = JsonObject(mapOf("status" to JsonPrimitive(status), "response" to JsonObject(emptyMap())))
        val frame = JsonArray(
            listOf(
                JsonPrimitive(joinRef),
                JsonPrimitive(ref),
                JsonPrimitive(topic),
                JsonPrimitive("phx_reply"),
                reply,
            ),
        )
        socket.send(Frame.Text(frame.toString()))
    }

    private companion object {
        const val COMMANDER = "commander"
        const val CHAIN = "chain"
        val ROLES = setOf(CHAIN, COMMANDER, "viewer")
        const val START_LEAD_MS = 5_000L

        /** A binary frame: kind, the strings' lengths, the strings, the payload. */
        fun binary(kind: Int, strings: List<String?>, payload: ByteArray): ByteArray {
            val parts = strings.map { it.orEmpty().encodeToByteArray() }
            return byteArrayOf(kind.toByte()) + parts.map { it.size.toByte() }.toByteArray() +
                parts.fold(ByteArray(0)) { a, b -> a + b } + payload
        }

        /** A push's join_ref, ref, topic and event, and its payload. */
        fun fields(b: ByteArray): Pair<List<String>, ByteArray> {
            // The kind byte b[0] is never read, so this takes any binary frame as a push.
            // Phoenix's V2 serializer decodes a client's binary frame only when its kind is 0
            // (push). The four length bytes and the strings they count are read at the same
            // offsets as in Phoenix.
            var at = 5
            val strings = (1..4).map { i ->
                val n = b[i].toInt() and 0xff
                String(b, at, n, Charsets.UTF_8).also { at += n }
            }
            return strings to b.copyOfRange(at, b.size)
        }
    }
}
