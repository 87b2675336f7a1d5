package app.caltetor.core.realtime

import app.caltetor.core.racecontrol.ErgRaceControl
import app.caltetor.proto.v1.erg.RaceCommand
import app.caltetor.proto.v1.erg.RaceState
import app.caltetor.core.network.CaltetorApiConfig
import app.caltetor.core.network.createCaltetorHttpClient
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** [PhoenixSocket] against a small Phoenix v2 server in the test. */
class PhoenixSocketTest {
    @Volatile private var joins = 0

    private val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            route("/socket/websocket") {
                install(createRouteScopedPlugin("token") {
                    onCall { if (it.request.queryParameters["token"] != "good") it.respond(HttpStatusCode.Forbidden) }
                })
                webSocket { for (frame in incoming) serve(frame) }
            }
        }
    }.start()

    private val port = runBlocking { server.engine.resolvedConnectors().first().port }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterTest
    fun tearDown() {
        scope.cancel()
        server.stop(0, 0)
    }

    /** Joins reply ok and get a `state`; `echo` replies and broadcasts its bytes, `command` sets the step, `drop` closes. */
    private suspend fun WebSocketSession.serve(frame: Frame) {
        if (frame is Frame.Text) {
            val (joinRef, ref, topic, event) = Json.parseToJsonElement(frame.readText()).jsonArray.take(4).map { it.jsonPrimitive.contentOrNull }
            if (event == "phx_join") joins++
            val reply = JsonObject(mapOf("status" to JsonPrimitive("ok"), "response" to JsonObject(emptyMap())))
            send(Frame.Text(JsonArray(listOf(joinRef, ref, topic, "phx_reply").map(::JsonPrimitive) + reply).toString()))
            if (event == "phx_join") {
                send(binary(2, listOf(topic!!, "state"), RaceState("r1", "entries_open").encode()))
            }
            return
        }
        val b = frame.readBytes()
        var at = 5
        val (joinRef, ref, topic, event) = (1..4).map { i -> String(b, at, b[i].toInt()).also { at += b[i] } }
        val payload = b.copyOfRange(at, b.size)
        when (event) {
            "echo" -> {
                send(binary(1, listOf(joinRef, ref, topic, "ok"), payload))
                send(binary(2, listOf(topic, "news"), payload))
            }
            "command" -> {
                send(binary(1, listOf(joinRef, ref, topic, "ok"), ByteArray(0)))
                send(binary(2, listOf(topic, "state"), RaceState("r1", RaceCommand.ADAPTER.decode(payload).command).encode()))
            }
            "drop" -> close()
        }
    }

    private fun binary(kind: Int, strings: List<String>, payload: ByteArray) = Frame.Binary(
        true,
        byteArrayOf(kind.toByte()) + strings.map { it.length.toByte() } + strings.joinToString("").encodeToByteArray() + payload,
    )

    private var token = "good"
    private var refreshes = 0

    private fun socket() = PhoenixSocket(
        KtorSocketConnector(createCaltetorHttpClient(CaltetorApiConfig("http://127.0.0.1:$port"), null)),
        { PhoenixSocket.socketUrl("http://127.0.0.1:$port", "/socket", mapOf("token" to token)) },
        { refreshes++; token = "good"; true },
        60_000L,
    )

    private suspend fun StateFlow<Boolean>.becomes(value: Boolean) = withTimeout(5_000) { first { it == value } }

    @Test
    fun `a joined channel pushes and gets replies, broadcasts, and null for no reply`() = runBlocking {
        val news = CompletableDeferred<PhoenixMessage>()
        val socket = socket().apply { start(scope) }
        val channel = socket.join("room:1", { JsonObject(emptyMap()) }) { if (it.event == "news") news.complete(it) }
        channel.joined.becomes(true)

        val reply = channel.push("echo", byteArrayOf(1, 2, 3), 5_000)!!
        assertEquals("ok", reply.status)
        assertEquals(listOf<Byte>(1, 2, 3), reply.data.toList())
        assertEquals(listOf<Byte>(1, 2, 3), withTimeout(5_000) { news.await() }.data.toList())

        assertNull(channel.push("silent", ByteArray(0), 200))
        socket.stop()
    }

    @Test
    fun `a refused token is refreshed once, and a dropped socket unjoins and rejoins`() = runBlocking {
        token = "bad"
        val socket = socket().apply { start(scope) }
        val channel = socket.join("room:1", { JsonObject(emptyMap()) }) {}
        channel.joined.becomes(true)
        assertEquals(1, refreshes)

        assertNull(channel.push("drop", ByteArray(0), 5_000))
        assertFalse(channel.joined.value)
        channel.joined.becomes(true)
        assertEquals(2, joins)
        socket.stop()
    }

    @Test
    fun `race control follows the state its commands bring`() = runBlocking {
        val control = ErgRaceControl(socket(), scope, "r1", ErgRaceControl.COMMANDER).apply { start() }
        control.joined.becomes(true)
        withTimeout(5_000) { control.state.first { it?.step == "entries_open" } }
        assertTrue(control.warmUp())
        withTimeout(5_000) { control.state.first { it?.step == "warm_up" } }
        control.stop()
        assertFalse(control.joined.value)
    }
}
