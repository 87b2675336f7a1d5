/*
 * Exercises PhoenixSocket against the local test server: joining a channel, pushes with replies
 * and broadcasts, a push that gets no reply, a token refused at connect that is refreshed once,
 * and a dropped socket that unjoins and rejoins. Each test starts the socket in a shared scope
 * that is cancelled after the test.
 */
package app.caltetor.core.realtime

import app.caltetor.core.network.CaltetorApiConfig
import app.caltetor.core.network.createCaltetorHttpClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

/** [PhoenixSocket] against [PhoenixTestServer]. */
class PhoenixSocketTest {
    private val server = PhoenixTestServer()
    private val port = server.port
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterTest
    fun tearDown() {
        scope.cancel()
        server.stop()
    }

    /**
     * The URL lambda reads this on every connect, so changing it changes the next attempt.
     */
    private var token = "good"
    private var refreshes = 0

    /**
     * The refresh lambda counts calls, restores the accepted token and reports success.
     */
    private fun socket() = PhoenixSocket(
        KtorSocketConnector(createCaltetorHttpClient(CaltetorApiConfig("http://127.0.0.1:$port"), null)),
        { PhoenixSocket.socketUrl("http://127.0.0.1:$port", "/api/socket", mapOf("token" to token)) },
        { refreshes++; token = "good"; true },
        60_000L,
    )

    /**
     * Suspends until the flow holds the value, failing after five seconds.
     */
    private suspend fun StateFlow<Boolean>.becomes(value: Boolean) = withTimeout(5_000) { first { it == value } }

    @Test
    fun `a joined channel pushes and gets replies, broadcasts, and null for no reply`() = runBlocking {
        val news = CompletableDeferred<PhoenixMessage>()
        val socket = socket().apply { start(scope) }
        // Only "news" events complete the deferred; the join state broadcast is ignored.
        val channel = socket.join("room:1", { JsonObject(emptyMap()) }) { if (it.event == "news") news.complete(it) }
        channel.joined.becomes(true)

        // "echo" makes the server reply ok with the same bytes and broadcast them as "news".
        val reply = channel.push("echo", byteArrayOf(1, 2, 3), 5_000)!!
        assertEquals("ok", reply.status)
        assertEquals(listOf<Byte>(1, 2, 3), reply.data.toList())
        assertEquals(listOf<Byte>(1, 2, 3), withTimeout(5_000) { news.await() }.data.toList())

        // The server sends nothing for "silent", so the push times out after 200 ms and yields
        // null.
        assertNull(channel.push("silent", ByteArray(0), 200))
        socket.stop()
    }

    @Test
    fun `a refused token is refreshed once, and a dropped socket unjoins and rejoins`() = runBlocking {
        // The server answers the upgrade with 403 for this token, so the socket must refresh
        // before joining.
        token = "bad"
        val socket = socket().apply { start(scope) }
        val channel = socket.join("room:1", { JsonObject(emptyMap()) }) {}
        channel.joined.becomes(true)
        assertEquals(1, refreshes)

        // "drop" closes the socket without a reply, so this push also returns null.
        assertNull(channel.push("drop", ByteArray(0), 5_000))
        assertFalse(channel.joined.value)
        channel.joined.becomes(true)
        // The rejoin after the drop makes the second join the server has seen.
        assertEquals(2, server.joins)
        socket.stop()
    }
}
