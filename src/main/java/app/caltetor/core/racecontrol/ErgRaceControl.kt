package app.caltetor.core.racecontrol

import app.caltetor.core.auth.AuthSession
import app.caltetor.core.network.acceptProtobuf
import app.caltetor.core.network.throwOnFailure
import app.caltetor.core.realtime.PhoenixChannel
import app.caltetor.core.realtime.PhoenixMessage
import app.caltetor.core.realtime.PhoenixSocket
import app.caltetor.core.realtime.authedSocket
import app.caltetor.proto.v1.erg.RaceCommand
import app.caltetor.proto.v1.erg.RaceFrame
import app.caltetor.proto.v1.erg.RaceState
import app.caltetor.proto.v1.erg.RaceSummaryList
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One erg race's channel `erg_race:{raceId}`, joined as [role] ([COMMANDER] for race control,
 * [VIEWER] for the projector): the live [state] and [frame], and the commander's commands.
 */
class ErgRaceControl(
    private val socket: PhoenixSocket,
    private val scope: CoroutineScope,
    val raceId: String,
    private val role: String,
) {
    private val _state = MutableStateFlow<RaceState?>(null)
    val state: StateFlow<RaceState?> = _state.asStateFlow()

    private val _frame = MutableStateFlow<RaceFrame?>(null)
    val frame: StateFlow<RaceFrame?> = _frame.asStateFlow()

    private val _joined = MutableStateFlow(false)
    val joined: StateFlow<Boolean> = _joined.asStateFlow()

    private var channel: PhoenixChannel? = null
    private var job: Job? = null

    fun start() {
        job = scope.launch {
            socket.start(scope)
            val ch = socket.join(
                "erg_race:$raceId",
                payload = { JsonObject(mapOf("role" to JsonPrimitive(role))) },
                onMessage = ::onMessage,
            )
            channel = ch
            ch.joined.collect { _joined.value = it }
        }
    }

    /** Frames that fail to decode are dropped. */
    private fun onMessage(m: PhoenixMessage) {
        when (m.event) {
            "state" -> runCatching { RaceState.ADAPTER.decode(m.data) }.getOrNull()?.let { _state.value = it }
            "frame" -> runCatching { RaceFrame.ADAPTER.decode(m.data) }.getOrNull()?.let { _frame.value = it }
        }
    }

    suspend fun warmUp() = command("warm_up")

    suspend fun prepare() = command("prepare")

    suspend fun startRace() = command("start")

    suspend fun falseStart() = command("false_start")

    suspend fun stopRace() = command("stop")

    suspend fun kick(lane: Int) = command("kick", listOf(lane))

    /** True when the server took the command; a refusal or no answer gives false. */
    private suspend fun command(command: String, lanes: List<Int> = emptyList()): Boolean {
        val ch = channel ?: return false
        return ch.push("command", RaceCommand(command, lanes).encode(), PUSH_TIMEOUT_MS)?.status == "ok"
    }

    /** Closes the socket; the server drops the channel with it. */
    fun stop() {
        job?.cancel()
        socket.stop()
        _joined.value = false
    }

    companion object {
        const val COMMANDER = "commander"
        const val VIEWER = "viewer"
        private const val PUSH_TIMEOUT_MS = 5_000L

        /** A control on its own socket, authed with the session's current access token. */
        fun of(auth: AuthSession, scope: CoroutineScope, raceId: String, role: String): ErgRaceControl =
            ErgRaceControl(
                authedSocket(auth),
                scope,
                raceId,
                role,
            )
    }
}

/** Every erg race of the signed-in account. */
suspend fun ergRaces(session: AuthSession): RaceSummaryList {
    val response = session.authedClient.get("/api/v1/erg/races") { acceptProtobuf() }
    response.throwOnFailure()
    return RaceSummaryList.ADAPTER.decode(response.readRawBytes())
}
