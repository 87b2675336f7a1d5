/*
 * Checks how RegattaApi maps error responses to exception variants and transport failures to
 * Offline, and how each updates the shared Connectivity.
 */
package app.caltetor.erg.desktop.api

import app.caltetor.proto.v1.ApiError
import app.caltetor.proto.v1.ApiError.FieldError
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import app.caltetor.core.network.createCaltetorHttpClient
import app.caltetor.core.network.CaltetorApiConfig

class RegattaApiTest {
    /**
     * Every request gets the same status and body; with expectSuccess false, error statuses reach
     * the API's own mapping instead of failing inside the client.
     */
    private fun api(connectivity: Connectivity, status: HttpStatusCode, body: ByteArray = ByteArray(0)) =
        RegattaApi(
            HttpClient(MockEngine { respond(ByteReadChannel(body), status, headersOf()) }) {
                expectSuccess = false
                defaultRequest { url("http://127.0.0.1/") }
            },
            connectivity,
        )

    @Test
    fun `error bodies map to their variants and still count as reached`() = runBlocking {
        // Starting unreachable shows that any server answer, even an error, marks it online again.
        val connectivity = Connectivity().apply { unreachable() }
        val invalid = ApiError(
            "validation_failed",
            "check",
            listOf(FieldError("name", "empty"), FieldError("date", "bad")),
        )
        // A 422 carrying a validation_failed ApiError becomes ValidationFailed, with the field
        // errors as a name-to-message map.
        val e = assertFailsWith<RegattaApiException.ValidationFailed> {
            api(connectivity, HttpStatusCode.UnprocessableEntity, invalid.encode()).regattas()
        }
        assertEquals(mapOf("name" to "empty", "date" to "bad"), e.fieldErrors)
        assertEquals("check", e.serverMessage)
        assertTrue(connectivity.online)

        // A 404 with an empty body becomes NotFound.
        assertFailsWith<RegattaApiException.NotFound> { api(connectivity, HttpStatusCode.NotFound).regatta("a/b") }
        // An unmapped error code is kept as Failed with the HTTP status and the server's code.
        val failed = assertFailsWith<RegattaApiException.Failed> {
            api(connectivity, HttpStatusCode.Conflict, ApiError("odd", "strange").encode()).deleteRace("r")
        }
        assertEquals(409 to "odd", failed.status to failed.code)
    }

    @Test
    fun `a transport failure is offline and marks the server unreachable`() = runBlocking {
        val connectivity = Connectivity()
        // A connection to port 1 on loopback is expected to fail at the transport level.
        val client = createCaltetorHttpClient(CaltetorApiConfig("http://127.0.0.1:1"), null)
        val api = RegattaApi(client, connectivity)
        assertFailsWith<RegattaApiException.Offline> { api.regattas() }
        assertFalse(connectivity.online)
    }
}
