/*
 * Keeps one user's sign-in to the caltetor server. AuthSession builds two HTTP clients on the same
 * config: a plain one that AuthRepository uses for the auth endpoints, and an authed one that
 * reads the repository's current tokens on every request. Each token answer passes through keep,
 * which writes four values to the SecureStore before it publishes the tokens and the LoggedIn
 * state. restore reloads them on start, and clear wipes store, tokens and state together. A mutex
 * lets only one refresh run at a time, and a 426 on any auth call raises appOutdated.
 */
package app.caltetor.core.auth

import app.caltetor.core.network.AUDIENCE_HEADER
import app.caltetor.core.network.ApiException
import app.caltetor.core.network.CaltetorApiConfig
import app.caltetor.core.network.ClientVersion
import app.caltetor.core.network.VERSION_HEADER
import app.caltetor.core.network.createCaltetorHttpClient
import app.caltetor.core.network.protobufBody
import app.caltetor.core.network.throwOnFailure
import app.caltetor.proto.v1.auth.AppCodeExchange
import app.caltetor.proto.v1.auth.AuthTokens
import app.caltetor.proto.v1.auth.PasswordLogin
import app.caltetor.proto.v1.auth.RefreshRequest
import com.squareup.wire.Message
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.readRawBytes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Key-value storage for secrets; the session keeps its tokens and user there. */
interface SecureStore {
    suspend fun get(key: String): String?
    suspend fun put(key: String, value: String)
    suspend fun remove(key: String)
}

sealed interface AuthState {
    data object LoggedOut : AuthState
    data class LoggedIn(val userId: String, val email: String) : AuthState
}

/** The bearer tokens of a signed-in session. */
class Tokens(val accessToken: String, val refreshToken: String)

/**
 * One signed-in (or signed-out) user of the server at [config]. [authedClient] carries the
 * session's bearer token; [repository] signs in and out.
 */
class AuthSession(
    config: CaltetorApiConfig,
    secureStore: SecureStore,
    val audience: String,
    val clientVersion: ClientVersion,
) {
    val baseUrl: String = config.baseUrl
    val store: SecureStore = secureStore
    /**
     * The repository must exist before authedClient, because that client's interceptor reads
     * session.repository. The repository's own client gets a null session, so auth calls carry no
     * bearer token and never start the refresh-and-retry on a 401.
     */
    val repository = AuthRepository(this, createCaltetorHttpClient(config, null))
    val authedClient: HttpClient = createCaltetorHttpClient(config, this)
}

class AuthRepository internal constructor(
    private val session: AuthSession,
    private val client: HttpClient,
) {
    private val stateFlow = MutableStateFlow<AuthState>(AuthState.LoggedOut)
    val state: StateFlow<AuthState> = stateFlow.asStateFlow()

    private val outdated = MutableStateFlow(false)
    val appOutdated: StateFlow<Boolean> = outdated.asStateFlow()

    /**
     * The authed client's interceptor reads this through current() without taking the mutex, while
     * keep and clear write it.
     */
    @Volatile
    private var tokens: Tokens? = null
    private val refreshing = Mutex()

    fun current(): Tokens? = tokens

    fun markOutdated() {
        outdated.value = true
    }

    suspend fun login(email: String, password: String) = keep(post("login", PasswordLogin(email, password)))

    suspend fun loginWithAppCode(code: String, verifier: String) =
        keep(post("app-code", AppCodeExchange(code, verifier)))

    /** Takes up the session kept in the store, if there is one. */
    suspend fun restore() {
        // A session is taken up only if both tokens are stored; when either is missing, the state
        // stays LoggedOut and nothing is removed.
        val access = session.store.get(ACCESS) ?: return
        val refresh = session.store.get(REFRESH) ?: return
        tokens = Tokens(access, refresh)
        // A missing user id or email becomes an empty string here.
        stateFlow.value = AuthState.LoggedIn(
            session.store.get(USER_ID).orEmpty(),
            session.store.get(USER_EMAIL).orEmpty(),
        )
    }

    /** Trades the refresh token for new tokens; a refused refresh signs out. */
    suspend fun refresh(): Boolean = refreshing.withLock {
        val stale = tokens ?: return false
        try {
            // Only Unauthorized signs out. Network, Http and AppOutdated failures pass out of
            // refresh and leave the old tokens in place.
            keep(post("refresh", RefreshRequest(stale.refreshToken)))
            true
        } catch (e: ApiException.Unauthorized) {
            clear()
            false
        }
    }

    /** Ends the session on the server (best effort) and forgets it here. */
    suspend fun logout() {
        // Any failure of the server call is swallowed, so the local clear below still runs.
        tokens?.let { runCatching { post("logout", RefreshRequest(it.refreshToken)) } }
        clear()
    }

    internal suspend fun clear() {
        tokens = null
        listOf(ACCESS, REFRESH, USER_ID, USER_EMAIL).forEach { session.store.remove(it) }
        stateFlow.value = AuthState.LoggedOut
    }

    /**
     * The store is written before the tokens and state change, so an observer that sees LoggedIn
     * can expect a later restore to find the same values.
     */
    private suspend fun keep(body: AuthTokens) {
        session.store.put(ACCESS, body.access_token)
        session.store.put(REFRESH, body.refresh_token)
        session.store.put(USER_ID, body.user_id)
        session.store.put(USER_EMAIL, body.user_email)
        tokens = Tokens(body.access_token, body.refresh_token)
        stateFlow.value = AuthState.LoggedIn(body.user_id, body.user_email)
    }

    private suspend fun post(path: String, body: Message<*, *>): AuthTokens {
        // The headers are set by hand here because this client has no session, so its interceptor
        // adds none.
        val response = client.post("api/v1/auth/$path") {
            header(AUDIENCE_HEADER, session.audience)
            header(VERSION_HEADER, session.clientVersion.appVersion)
            protobufBody(body)
        }
        try {
            response.throwOnFailure()
        } catch (e: ApiException.AppOutdated) {
            markOutdated()
            throw e
        }
        return AuthTokens.ADAPTER.decode(response.readRawBytes())
    }

    private companion object {
        const val ACCESS = "access_token"
        const val REFRESH = "refresh_token"
        const val USER_ID = "user_id"
        const val USER_EMAIL = "user_email"
    }
}
