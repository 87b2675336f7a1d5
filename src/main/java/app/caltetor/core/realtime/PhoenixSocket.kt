package app.caltetor.core.realtime

import app.caltetor.core.auth.AuthSession
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSocketException
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.http.encodeURLParameter
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** An event the server sent on a channel, with its binary (proto) payload. */
class PhoenixMessage(val event: String, val data: ByteArray)

/** The server's answer to a push: [status] `ok` or `error`, and its payload. */
class PhoenixReply(val status: String, val data: ByteArray)

/** Opens the websocket a [PhoenixSocket] runs on. */
fun interface SocketConnector {
    /** Opens [url]; throws [SocketRefused] when the server turns the token away. */
    suspend fun open(url: String): WebSocketSession
}

/** The server refused the socket (Phoenix answers a refused token with 403 instead of the upgrade). */
class SocketRefused(cause: Throwable?) : IOException("socket refused", cause)

/** Opens websockets with [client], which has Ktor's WebSockets plugin installed. */
class KtorSocketConnector(private val client: HttpClient) : SocketConnector {
    override suspend fun open(url: String): WebSocketSession = try {
        client.webSocketSession(url)
    } catch (e: WebSocketException) {
        // The server answered, but not with the upgrade.
        throw SocketRefused(e)
    }
}

/**
 * A Phoenix socket (serializer v2) over the URL [urlProvider] gives (null: not signed in yet).
 * Joins, replies, leaves and heartbeats are JSON text frames `[join_ref, ref, topic, event, payload]`;
 * pushes, their replies and broadcasts are binary frames (kind 0, 1, 2) with proto payloads. It
 * heartbeats every [heartbeatMs], reopens a dropped socket and joins its channels again; a refused
 * token asks [refreshToken] once before the next try.
 */
class PhoenixSocket(
    private val connector: SocketConnector,
    private val urlProvider: suspend () -> String?,
    private val refreshToken: suspend () -> Boolean,
    private val heartbeatMs: Long,
) {
    private val channels = ConcurrentHashMap<String, PhoenixChannel>()
    private val replies = ConcurrentHashMap<String, CompletableDeferred<PhoenixReply?>>()
    private val refs = AtomicLong()

    /** Orders joins against (re)connecting, so each channel is joined once per socket. */
    private val lock = Mutex()

    @Volatile private var session: WebSocketSession? = null

    @Volatile private var heartbeatRef: String? = null
    private var job: Job? = null

    /** Connects in [scope] and stays connected until [stop]. */
    fun start(scope: CoroutineScope) {
        if (job?.isActive == true) return
        job = scope.launch { run() }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** Joins [topic] with [payload] (asked again at each rejoin); [onMessage] gets its broadcasts. */
    suspend fun join(topic: String, payload: () -> JsonObject, onMessage: (PhoenixMessage) -> Unit): PhoenixChannel =
        lock.withLock {
            val channel = PhoenixChannel(this, topic, payload, onMessage)
            channels[topic] = channel
            session?.let { join(channel, it) }
            channel
        }

    private suspend fun run() {
        var asked = false
        while (true) {
            try {
                urlProvider()?.let { url ->
                    val s = connector.open(url)
                    asked = false
                    connected(s)
                }
            } catch (e: Exception) {
                // stop() ends the loop; anything else is a failure to try again.
                currentCoroutineContext().ensureActive()
                if (e is SocketRefused && !asked) {
                    asked = true
                    if (runCatching { refreshToken() }.getOrDefault(false)) continue
                }
            }
            delay(RECONNECT_MS)
        }
    }

    private suspend fun connected(s: WebSocketSession): Nothing = coroutineScope {
        lock.withLock {
            session = s
            heartbeatRef = null
            channels.values.forEach { join(it, s) }
        }
        launch {
            while (true) {
                delay(heartbeatMs)
                // The last heartbeat is still unanswered: the connection is dead.
                if (heartbeatRef != null) throw IOException("heartbeat unanswered")
                val ref = nextRef().also { heartbeatRef = it }
                s.send(Frame.Text(text(null, ref, "phoenix", "heartbeat", EMPTY)))
            }
        }
        try {
            for (frame in s.incoming) receive(frame, s)
            throw IOException("socket closed")
        } finally {
            session = null
            channels.values.forEach { it.joinedState.value = false }
            replies.values.forEach { it.complete(null) }
            s.cancel()
        }
    }

    private suspend fun join(channel: PhoenixChannel, s: WebSocketSession) {
        val ref = nextRef()
        channel.joinRef = ref
        channel.joinedState.value = false
        send(s, Frame.Text(text(ref, ref, channel.topic, "phx_join", channel.payload())))
    }

    private suspend fun receive(frame: Frame, s: WebSocketSession) {
        if (frame is Frame.Binary) {
            val b = frame.readBytes()
            when (b[0].toInt()) {
                REPLY -> {
                    val (f, data) = fields(b, 4)
                    replies.remove(f[1])?.complete(PhoenixReply(f[3], data))
                }
                BROADCAST -> {
                    val (f, data) = fields(b, 2)
                    channels[f[0]]?.onMessage(PhoenixMessage(f[1], data))
                }
            }
            return
        }
        if (frame !is Frame.Text) return
        val m = Json.parseToJsonElement(frame.readText()).jsonArray
        val (joinRef, ref, topic, event) = m.take(4).map { (it as? JsonPrimitive)?.contentOrNull }
        val payload = m[4].jsonObject
        val channel = topic?.let { channels[it] }?.takeIf { joinRef == null || it.joinRef == joinRef }
        when (event) {
            "phx_reply" -> {
                val status = payload["status"]?.jsonPrimitive?.content.orEmpty()
                when {
                    topic == "phoenix" -> if (ref == heartbeatRef) heartbeatRef = null
                    channel != null && ref == channel.joinRef -> channel.joinedState.value = status == "ok"
                    else -> replies.remove(ref)?.complete(
                        PhoenixReply(
                            status,
                            (payload["response"] ?: EMPTY).toString().encodeToByteArray(),
                        ),
                    )
                }
            }
            "phx_error" -> channel?.let { join(it, s) }
            "phx_close" -> channel?.joinedState?.value = false
        }
    }

    internal suspend fun push(
        channel: PhoenixChannel,
        event: String,
        bytes: ByteArray,
        timeoutMs: Long,
    ): PhoenixReply? {
        val s = session ?: return null
        val joinRef = channel.joinRef?.takeIf { channel.joined.value } ?: return null
        val ref = nextRef()
        val answer = CompletableDeferred<PhoenixReply?>()
        replies[ref] = answer
        try {
            if (
                !send(
                    s,
                    Frame.Binary(
                        true,
                        binary(PUSH, listOf(joinRef, ref, channel.topic, event), bytes),
                    ),
                )
            ) return null
            return withTimeoutOrNull(timeoutMs) { answer.await() }
        } finally {
            replies.remove(ref)
        }
    }

    internal suspend fun leave(channel: PhoenixChannel) {
        channels.remove(channel.topic, channel)
        channel.joinedState.value = false
        val joinRef = channel.joinRef ?: return
        session?.let { send(it, Frame.Text(text(joinRef, nextRef(), channel.topic, "phx_leave", EMPTY))) }
    }

    /** Sends on [s]; false when it has closed meanwhile. */
    private suspend fun send(s: WebSocketSession, frame: Frame): Boolean = try {
        s.send(frame)
        true
    } catch (e: Exception) {
        currentCoroutineContext().ensureActive()
        false
    }

    private fun nextRef() = refs.incrementAndGet().toString()

    companion object {
        private const val RECONNECT_MS = 1_000L
        private const val PUSH = 0
        private const val REPLY = 1
        private const val BROADCAST = 2
        private val EMPTY = JsonObject(emptyMap())

        /** `ws(s)://…{path}/websocket?{params}&vsn=2.0.0` for the server at [baseUrl]. */
        fun socketUrl(baseUrl: String, path: String, params: Map<String, String>): String {
            val query = (params + ("vsn" to "2.0.0")).entries
                .joinToString("&") { (k, v) -> "${k.encodeURLParameter()}=${v.encodeURLParameter()}" }
            return baseUrl.trimEnd('/').replaceFirst("http", "ws") + path + "/websocket?" + query
        }

        private fun text(joinRef: String?, ref: String, topic: String, event: String, payload: JsonObject) =
            JsonArray(
                listOf(
                    JsonPrimitive(joinRef),
                    JsonPrimitive(ref),
                    JsonPrimitive(topic),
                    JsonPrimitive(event),
                    payload,
                ),
            ).toString()

        /** A binary frame: kind, the strings' lengths, the strings, the payload. */
        private fun binary(kind: Int, strings: List<String>, payload: ByteArray): ByteArray {
            val parts = strings.map { it.encodeToByteArray() }
            return byteArrayOf(kind.toByte()) + parts.map { it.size.toByte() }.toByteArray() +
                parts.fold(ByteArray(0)) { a, b -> a + b } + payload
        }

        /** The [count] strings of a binary frame and its payload. */
        private fun fields(b: ByteArray, count: Int): Pair<List<String>, ByteArray> {
            var at = 1 + count
            val strings = (1..count).map { i ->
                val n = b[i].toInt() and 0xff
                String(b, at, n, Charsets.UTF_8).also { at += n }
            }
            return strings to b.copyOfRange(at, b.size)
        }
    }
}

/** One joined topic of a [PhoenixSocket]; [joined] follows the join and the socket. */
class PhoenixChannel internal constructor(
    private val socket: PhoenixSocket,
    val topic: String,
    internal val payload: () -> JsonObject,
    internal val onMessage: (PhoenixMessage) -> Unit,
) {
    internal val joinedState = MutableStateFlow(false)
    val joined: StateFlow<Boolean> = joinedState.asStateFlow()

    @Volatile internal var joinRef: String? = null

    /** Pushes [event] with [bytes]; the reply, or null when none comes within [timeoutMs] or the channel is down. */
    suspend fun push(event: String, bytes: ByteArray, timeoutMs: Long): PhoenixReply? =
        socket.push(this, event, bytes, timeoutMs)

    suspend fun leave() = socket.leave(this)
}

/** A socket on [auth]'s client whose URL carries the current access token; a refused token asks for one refresh. */
fun authedSocket(auth: AuthSession): PhoenixSocket = PhoenixSocket(
    connector = KtorSocketConnector(auth.authedClient),
    urlProvider = {
        auth.repository.current()?.accessToken?.let {
            PhoenixSocket.socketUrl(auth.baseUrl, "/api/socket", mapOf("token" to it))
        }
    },
    refreshToken = { auth.repository.refresh() },
    25_000L,
)
