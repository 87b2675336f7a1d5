// STAND-IN for the caltetor server's sign-in (see StubServer.kt): password login against the
// seeded accounts, an app sign-in page that approves at once, code exchange, refresh and logout.
package app.caltetor.stubs.server

import app.caltetor.proto.v1.auth.AppCodeExchange
import app.caltetor.proto.v1.auth.AuthTokens
import app.caltetor.proto.v1.auth.PasswordLogin
import app.caltetor.proto.v1.auth.RefreshRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/**
 * Sign-in: password login against the seeded accounts; `/app-sign-in` approves at once (as the
 * account named by `email`, else the first seeded one) and redirects to the app's loopback callback
 * with a one-time code bound to the PKCE challenge; refresh and logout; bearer tokens.
 */
fun Route.authRoutes(data: StubData, options: Options) {
    route("/api/v1/auth") {
        post("/login") {
            call.unguarded(options) {
                val body = call.receiveProto(PasswordLogin.ADAPTER)
                val account = data.accounts.firstOrNull {
                    it.email.equals(body.email.trim(), true) && it.password == body.password
                }
                    ?: throw Refused(HttpStatusCode.Unauthorized, "invalid_credentials", "wrong email or password")
                call.respondProto(data.issueTokens(account))
            }
        }
        post("/app-code") {
            call.unguarded(options) {
                val body = call.receiveProto(AppCodeExchange.ADAPTER)
                val (accountId, challenge) = data.appCodes.remove(body.code)
                    ?: throw Refused(HttpStatusCode.Unauthorized, "invalid_code", "unknown or used code")
                // The challenge is always checked as SHA-256 (S256), because the stub never reads
                // `code_challenge_method`; PKCE itself treats a challenge sent without a method as
                // plain.
                if (challengeOf(body.code_verifier) != challenge) {
                    throw Refused(HttpStatusCode.Unauthorized, "invalid_verifier", "the verifier does not match")
                }
                call.respondProto(data.issueTokens(data.accounts.first { it.id == accountId }))
            }
        }
        post("/refresh") {
            call.unguarded(options) {
                val body = call.receiveProto(RefreshRequest.ADAPTER)
                val accountId = data.refreshTokens.remove(body.refresh_token)
                    ?: throw Refused(HttpStatusCode.Unauthorized, "invalid_refresh", "refresh token refused")
                call.respondProto(data.issueTokens(data.accounts.first { it.id == accountId }))
            }
        }
        post("/logout") {
            call.unguarded(options) {
                val body = call.receiveProto(RefreshRequest.ADAPTER)
                data.refreshTokens.remove(body.refresh_token)
                call.request.headers["Authorization"]?.removePrefix("Bearer ")?.let(data.accessTokens::remove)
                call.respondProto(AuthTokens())
            }
        }
    }
    get("/app-sign-in") {
        val q = call.request.queryParameters
        val port = q["port"]?.toIntOrNull()
        val state = q["state"].orEmpty()
        val challenge = q["code_challenge"].orEmpty()
        if (port == null || challenge.isEmpty()) {
            call.respondError(Refused(HttpStatusCode.BadRequest, "bad_request", "port and code_challenge are needed"))
            return@get
        }
        val account = data.accounts.firstOrNull { it.email == q["email"] } ?: data.accounts.first()
        val code = UUID.randomUUID().toString()
        data.appCodes[code] = account.id to challenge
        call.respondRedirect(
            "http://127.0.0.1:$port/callback?code=$code" +
                "&state=${URLEncoder.encode(state, Charsets.UTF_8)}",
        )
    }
}

private suspend fun ApplicationCall.unguarded(options: Options, block: suspend () -> Unit) {
    try {
        checkVersion(options)
        block()
    } catch (e: Refused) {
        respondError(e)
    }
}

private fun StubData.issueTokens(account: Account): AuthTokens {
    val access = UUID.randomUUID().toString()
    val refresh = UUID.randomUUID().toString()
    accessTokens[access] = account.id
    refreshTokens[refresh] = account.id
    return AuthTokens(access, refresh, account.id, account.email)
}

private fun challengeOf(verifier: String): String =
    Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
