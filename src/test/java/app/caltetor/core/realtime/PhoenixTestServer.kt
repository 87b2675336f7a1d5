/*
 * Serves the Phoenix v2 socket protocol for tests on a free loopback port. A route plugin refuses
 * the websocket upgrade unless the query token is "good". Text frames carry the JSON array form
 * and each gets an ok reply, with a state broadcast after a join; binary frames carry pushes in a
 * length-prefixed layout and are answered by event. The joins and closes counters let tests see
 * what the server observed.
 */
package app.caltetor.core.realtime

import app.caltetor.proto.v1.erg.RaceCommand
import app.caltetor.proto.v1.erg.RaceState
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
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** A small Phoenix v2 server at `/api/socket/websocket` that takes the token "good". */
class PhoenixTestServer {
    /**
     * Volatile because server coroutines write these while the test thread reads them.
     */
    @Volatile var joins = 0
    @Volatile var closes = 0

    /**
     * Port 0 lets the system pick a free port, read back into port once started.
     */
    private val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            route("/api/socket/websocket") {
                // Runs before the websocket handler, so a wrong token never reaches the upgrade.
                install(createRouteScopedPlugin("token") {
                    onCall { if (it.request.queryParameters["token"] != "good") it.respond(HttpStatusCode.Forbidden) }
                })
                webSocket {
                    // The loop ends when the client closes or the connection drops; either counts
                    // as one close.
                    for (frame in incoming) serve(frame)
                    closes++
                }
            }
        }
    }.start()

    val port = runBlocking { server.engine.resolvedConnectors().first().port }

    fun stop() = server.stop(0, 0)

    /**
     * Joins reply ok and get a `state`; `echo` replies and broadcasts its bytes, `command` sets the
     * step, `drop` closes.
     */
    private suspend fun WebSocketSession.serve(frame: Frame) {
        if (frame is Frame.Text) {
            // Phoenix v2 text messages are [join_ref, ref, topic, event, payload]; any text
            // message, heartbeats included, gets an ok reply.
            val (joinRef, ref, topic, event) = Json.parseToJsonElement(frame.readText()).jsonArray
                .take(4).map { it.jsonPrimitive.contentOrNull }
            if (event == "phx_join") joins++
            val reply = JsonObject(mapOf("status" to JsonPrimitive("ok"), "response" to JsonObject(emptyMap())))
            send(Frame.Text(JsonArray(
                listOf(joinRef, ref, topic, "phx_reply").map(::JsonPrimitive) + reply,
            ).toString()))
            if (event == "phx_join") {
                // Kind 2 is a broadcast, carrying only topic and event before the payload.
                send(binary(2, listOf(topic!!, "state"), RaceState("r1", "entries_open").encode()))
            }
            return
        }
        // Binary push layout: byte 0 is the kind, bytes 1 to 4 are the lengths of join_ref, ref,
        // topic and event, then those strings, then the payload. Lengths 1, 1, 6, 4 put the
        // strings at bytes 5 to 16 and the payload from byte 17.
        val b = frame.readBytes()
        var at = 5
        val (joinRef, ref, topic, event) = (1..4).map { i -> String(b, at, b[i].toInt()).also { at += b[i] } }
        val payload = b.copyOfRange(at, b.size)
        when (event) {
            "echo" -> {
                // Kind 1 is a reply: join_ref, ref, topic and a status in place of an event.
                send(binary(1, listOf(joinRef, ref, topic, "ok"), payload))
                send(binary(2, listOf(topic, "news"), payload))
            }
            "command" -> {
                // The command payload is decoded and its command field becomes the new step.
                send(binary(1, listOf(joinRef, ref, topic, "ok"), ByteArray(0)))
                send(binary(
                    2,
                    listOf(topic, "state"),
                    RaceState("r1", RaceCommand.ADAPTER.decode(payload).command).encode(),
                ))
            }
            "drop" -> close()
        }
    }

    /**
     * Builds the same layout the pushes use: a kind byte, one length byte per string, the joined
     * strings, then the payload.
     */
    private fun binary(kind: Int, strings: List<String>, payload: ByteArray) = Frame.Binary(
        true,
        byteArrayOf(kind.toByte()) + strings.map { it.length.toByte() } +
            strings.joinToString("").encodeToByteArray() + payload,
    )
}
