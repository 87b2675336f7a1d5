/*
 * Tests the loopback callback listener by sending real HTTP GETs to its port and checking the
 * status codes and the awaited callback. It also checks that PKCE maps a fixed verifier to a fixed
 * expected S256 challenge, so any change in hashing or encoding fails here.
 */
package app.caltetor.erg.desktop.auth

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class LoopbackListenerTest {
    private val pages = Page("t", "x").let { CallbackPages("en", it, it, it, it) }

    /**
     * Sends one GET to the listener's /callback path with the given query and returns only the
     * status code, discarding the body.
     */
    private fun get(listener: LoopbackListener, query: String): Int =
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:${listener.port}/callback?$query")).build(),
            HttpResponse.BodyHandlers.discarding(),
        ).statusCode()

    @Test
    fun `a foreign state is refused and the listener keeps waiting, an error wins over a code, a second callback is 404`() =
        runBlocking<Unit> {
            LoopbackListener.open("s1", pages).use { listener ->
                assertEquals(400, get(listener, "state=other&code=c"))
                assertEquals(400, get(listener, "state=s1&error=server_error&code=c"))
                // The earlier request carried both an error and a code, and the awaited result is
                // the failure, so the error is taken over the code.
                assertEquals(Callback.Failed("server_error"), listener.await())
                // Once a callback has been accepted, a later valid one gets 404.
                assertEquals(404, get(listener, "state=s1&code=c"))
            }
        }

    @Test
    fun `the S256 challenge is the RFC 7636 one`() {
        assertEquals(
            "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
            Pkce.challengeOf("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"),
        )
    }
}
