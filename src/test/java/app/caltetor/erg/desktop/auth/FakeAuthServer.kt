/*
 * Stands in for the auth server as a Ktor mock engine with one account. Login checks the password,
 * the app-code exchange checks the PKCE verifier against the challenge a test sets, and refresh
 * accepts only the latest refresh token; any other path answers OK only for the current access
 * token. A fixed status, when given, answers every request, and every request is recorded in seen.
 */
package app.caltetor.erg.desktop.auth

import app.caltetor.core.auth.AuthSession
import app.caltetor.core.auth.SecureStore
import app.caltetor.core.network.CaltetorApiConfig
import app.caltetor.core.network.ClientVersion
import app.caltetor.proto.v1.auth.AppCodeExchange
import app.caltetor.proto.v1.auth.AuthTokens
import app.caltetor.proto.v1.auth.PasswordLogin
import app.caltetor.proto.v1.auth.RefreshRequest
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf

/** The auth endpoints as a mock engine: one account, tokens numbered as they are issued. */
class FakeAuthServer(var status: HttpStatusCode? = null) {
    var challenge = ""
    /**
     * Tokens are numbered by this counter; tests set it to make the held refresh token stale.
     */
    var issued = 0
    /**
     * The only bearer token other paths accept; each issue replaces it.
     */
    var validAccess = ""
    val seen = mutableListOf<String>()

    val engine = MockEngine { request ->
        seen += "${request.url.encodedPath} ${request.headers["Authorization"].orEmpty()}".trim()
        val body = request.body.toByteArray()
        // validAccess is set to the next number before the increment, so both match: with issued
        // at 1, validAccess becomes access2 and the response carries access2 and refresh2.
        fun tokens() = run { validAccess = "access${issued + 1}" }.let {
            respond(
                AuthTokens("access${++issued}", "refresh$issued", "u1", "ann@example.com").encode(),
                HttpStatusCode.OK,
                headersOf(),
            )
        }
        fun refuse(code: HttpStatusCode) = respond(ByteArray(0), code, headersOf())
        // A fixed status short-circuits every route, tokens included.
        status?.let { return@MockEngine refuse(it) }
        when (request.url.encodedPath) {
            "/api/v1/auth/login" ->
                if (PasswordLogin.ADAPTER.decode(body).password == "right") tokens()
                else refuse(HttpStatusCode.Unauthorized)
            "/api/v1/auth/app-code" -> if (
                Pkce.challengeOf(AppCodeExchange.ADAPTER.decode(body).code_verifier) == challenge
            ) tokens() else refuse(HttpStatusCode.Unauthorized)
            "/api/v1/auth/refresh" ->
                if (RefreshRequest.ADAPTER.decode(body).refresh_token == "refresh$issued") tokens()
                else refuse(HttpStatusCode.Unauthorized)
            else ->
                if (request.headers["Authorization"] == "Bearer $validAccess") refuse(HttpStatusCode.OK)
                else refuse(HttpStatusCode.Unauthorized)
        }
    }

    /**
     * Builds a real AuthSession whose HTTP calls go to this engine.
     */
    fun session(store: SecureStore = MemoryStore()) =
        AuthSession(CaltetorApiConfig("http://127.0.0.1:9", engine), store, "erg_desktop", ClientVersion("1.1.0"))
}

/**
 * Keeps secure-store values in a plain map for tests.
 */
class MemoryStore : SecureStore {
    val values = mutableMapOf<String, String>()
    override suspend fun get(key: String) = values[key]
    override suspend fun put(key: String, value: String) { values[key] = value }
    override suspend fun remove(key: String) { values.remove(key) }
}
