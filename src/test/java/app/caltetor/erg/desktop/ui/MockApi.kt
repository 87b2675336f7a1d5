/*
 * Builds a RegattaApi on a ktor mock engine for UI tests. Each call is recorded as method and
 * path, and a test function chooses the reply.
 */
package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.api.Connectivity
import app.caltetor.erg.desktop.api.RegattaApi
import com.squareup.wire.Message
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.headersOf

/** A [RegattaApi] over a mock engine: [answer] gets "METHOD /path" and the body, and gives the reply. */
class MockApi(private val answer: (String, ByteArray) -> Reply) {
    class Reply(
        val body: ByteArray,
        val status: HttpStatusCode = HttpStatusCode.OK,
        val headers: Map<String, String> = emptyMap(),
    )

    val calls = mutableListOf<String>()
    val connectivity = Connectivity()
    val api = RegattaApi(
        HttpClient(MockEngine { request ->
            val call = "${request.method.value} ${request.url.encodedPath.removePrefix("/api/v1/erg")}"
            calls += call
            /**
             * Only byte-array bodies are passed on; any other body reaches answer as empty.
             */
            val reply = answer(call, (request.body as? OutgoingContent.ByteArrayContent)?.bytes() ?: ByteArray(0))
            respond(
                reply.body,
                reply.status,
                headersOf(*reply.headers.map { it.key to listOf(it.value) }.toTypedArray()),
            )
        }) {
            // Non-2xx replies are returned to RegattaApi instead of being thrown by the client.
            expectSuccess = false
            defaultRequest { url("http://127.0.0.1/") }
        },
        connectivity,
    )
}

/**
 * Replies with status 200 and the encoded message as its body.
 */
fun ok(message: Message<*, *>) = MockApi.Reply(message.encode())
