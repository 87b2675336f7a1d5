/*
 * Checks that RegattaStore prefers the server and falls back to the saved copy in ScheduleCache
 * only when the request fails in transport. Each store is built from a RegattaApi, an optional
 * cache and a function giving the current account. The tests vary those three to reach each
 * branch: another account, no account and no cache all end in the network error itself.
 */
package app.caltetor.erg.desktop.cache

import app.caltetor.core.network.CaltetorApiConfig
import app.caltetor.core.network.createCaltetorHttpClient
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.api.RegattaApiException
import app.caltetor.proto.v1.erg.Regatta
import app.caltetor.proto.v1.erg.RegattaList
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.HttpStatusCode
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class RegattaStoreTest {
    @TempDir
    lateinit var dir: Path

    private val list = RegattaList(listOf(Regatta(id = "g1", name = "Winter Erg Sprint")), listOf("Riverside RC"))

    /**
     * Builds an API whose every request gets the given status and body from a mock engine. With
     * expectSuccess off, error statuses reach RegattaApi's own handling rather than being thrown
     * by the client.
     */
    private fun answering(status: HttpStatusCode, body: ByteArray = ByteArray(0)) = RegattaApi(
        HttpClient(MockEngine { respond(body, status) }) {
            expectSuccess = false
            // Relative request paths resolve against this base, and the mock engine answers
            // without opening a socket.
            defaultRequest { url("http://127.0.0.1/") }
        },
    )

    // Nothing listens on port 1: every call is a transport failure.
    private val unreachable = RegattaApi(createCaltetorHttpClient(CaltetorApiConfig("http://127.0.0.1:1"), null))

    @Test
    fun `a network failure falls back to the account's saved copy, and fails without one`() = runBlocking<Unit> {
        // The cache clock is fixed at 1000 ms, so a copy saved by the first fetch carries a save
        // time of 1000.
        val cache = ScheduleCache(DesktopDatabase.open(dir)) { 1_000L }
        // A live answer has a null savedAtMs, and, as the next step shows, it is also written to
        // the cache under u1.
        assertNull(RegattaStore(answering(HttpStatusCode.OK, list.encode()), cache, { "u1" }).regattas().savedAtMs)

        val saved = RegattaStore(unreachable, cache, { "u1" }).regattas()
        // With the server unreachable, the store returns the cached list together with its save
        // time.
        assertEquals(Sourced(list, 1_000L), saved)
        // Another account, no account, no cache: the network error itself.
        assertFailsWith<RegattaApiException.Offline> { RegattaStore(unreachable, cache, { "u2" }).regattas() }
        assertFailsWith<RegattaApiException.Offline> { RegattaStore(unreachable, cache, { null }).regattas() }
        assertFailsWith<RegattaApiException.Offline> { RegattaStore(unreachable, null, { "u1" }).regattas() }
    }

    @Test
    fun `an answer from the server passes through despite a saved copy`() = runBlocking<Unit> {
        // The cache holds a saved list for u1, so a fallback would be possible if the error were a
        // transport failure.
        val cache = ScheduleCache(DesktopDatabase.open(dir))
        cache.putRegattas("u1", list)
        // A NotFound from the server is an answer rather than a transport failure, so it
        // propagates even though u1 has a saved list.
        assertFailsWith<RegattaApiException.NotFound> {
            RegattaStore(answering(HttpStatusCode.NotFound), cache, { "u1" }).regattas()
        }
    }
}
