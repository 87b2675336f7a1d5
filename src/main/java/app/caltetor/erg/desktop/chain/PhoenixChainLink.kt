package app.caltetor.erg.desktop.chain

import app.caltetor.core.auth.AuthSession
import app.caltetor.core.realtime.PhoenixChannel
import app.caltetor.core.realtime.PhoenixMessage
import app.caltetor.core.realtime.PhoenixSocket
import app.caltetor.core.realtime.authedSocket
import app.caltetor.proto.v1.erg.ChainClaim
import app.caltetor.proto.v1.erg.ChainClaimResult
import app.caltetor.proto.v1.erg.ChainIn
import app.caltetor.proto.v1.erg.ChainOut
import app.caltetor.proto.v1.erg.RaceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Drives the ergometer proto chain over `erg_race:{raceId}` as the **chain** role. It owns the
 * socket + channel and maps the wire frames into the typed [ChainLink] calls.
 *
 * Frames carry **binary proto** payloads — `ChainIn`/`ChainOut`/`RaceState` bytes, decoded and
 * encoded here.
 */
class PhoenixChainLink(
    private val socket: PhoenixSocket,
    private val scope: CoroutineScope,
    private val raceId: String,
) : ChainLink {

    private val _joined = MutableStateFlow(false)
    override val joined: StateFlow<Boolean> = _joined.asStateFlow()

    private var channel: PhoenixChannel? = null
    private var job: Job? = null

    override fun start(onOut: (ChainOut) -> Unit, onState: (RaceState) -> Unit) {
        job = scope.launch {
            socket.start(scope)
            val ch = socket.join(
                "erg_race:$raceId",
                payload = { JsonObject(mapOf("role" to JsonPrimitive("chain"))) },
                onMessage = { msg -> onMessage(msg, onOut, onState) },
            )
            // Set only after the join returns, so claim() and send() called before then give null
            // or NO_ANSWER.
            channel = ch
            // Collecting never ends on its own, so this job runs until stop() cancels it,
            // mirroring the channel's joined state.
            ch.joined.collect { _joined.value = it }
        }
    }

    /** Decodes a pushed frame by its event; frames that fail to decode are dropped. */
    private fun onMessage(m: PhoenixMessage, onOut: (ChainOut) -> Unit, onState: (RaceState) -> Unit) {
        // Events other than "chain" and "state" are ignored.
        when (m.event) {
            "chain" -> runCatching { ChainOut.ADAPTER.decode(m.data) }.getOrNull()?.let(onOut)
            "state" -> runCatching { RaceState.ADAPTER.decode(m.data) }.getOrNull()?.let(onState)
        }
    }

    override suspend fun claim(lanes: List<Int>): ChainClaimResult? {
        val ch = channel ?: return null
        // A push with no reply within PUSH_TIMEOUT_MS, a non-"ok" status and an undecodable reply
        // all give null.
        val reply = ch.push("chain_claim", ChainClaim(lanes).encode(), PUSH_TIMEOUT_MS) ?: return null
        if (reply.status != "ok") return null
        return runCatching { ChainClaimResult.ADAPTER.decode(reply.data) }.getOrNull()
    }

    override suspend fun send(message: ChainIn): Sent {
        val ch = channel ?: return Sent.NO_ANSWER
        val reply = ch.push("chain", message.encode(), PUSH_TIMEOUT_MS) ?: return Sent.NO_ANSWER
        // Any status other than "ok" is REFUSED, while a missing reply stays NO_ANSWER.
        return if (reply.status == "ok") Sent.OK else Sent.REFUSED
    }

    /**
     * The channel leaves before the socket stops, so the leave is sent while the socket is still
     * open.
     */
    override suspend fun stop() {
        channel?.leave()
        socket.stop()
        job?.cancel()
        // Cancelling the job halts the collector, so joined is reset here rather than by the
        // channel.
        _joined.value = false
    }

    companion object {
        private const val PUSH_TIMEOUT_MS = 5_000L

        /** Builds a link on an authed socket whose URL carries the current access token. */
        fun of(auth: AuthSession, scope: CoroutineScope, raceId: String): PhoenixChainLink =
            PhoenixChainLink(
                authedSocket(auth),
                scope,
                raceId,
            )
    }
}
