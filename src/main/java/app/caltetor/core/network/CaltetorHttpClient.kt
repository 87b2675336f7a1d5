package app.caltetor.core.network

import app.caltetor.core.auth.AuthSession
import app.caltetor.proto.v1.ApiError
import com.squareup.wire.Message
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/** Where the server is; [engine] replaces the default CIO engine (tests). */
class CaltetorApiConfig(val baseUrl: String, val engine: HttpClientEngine? = null)

/** The version of this app that every request names. */
class ClientVersion(val appVersion: String)

val PROTOBUF: ContentType = ContentType("application", "x-protobuf")

const val AUDIENCE_HEADER = "X-Client-Audience"
const val VERSION_HEADER = "X-Client-Version"

/**
 * A client for the server at [config]: relative paths resolve against its base URL, and a
 * transport failure becomes [ApiException.Network]. With a [session], every request names the
 * client and carries the bearer token; a 401 asks the session to refresh once and is retried,
 * and a 426 marks the app outdated.
 */
fun createCaltetorHttpClient(config: CaltetorApiConfig, session: AuthSession?): HttpClient {
    val setup: HttpClientConfig<*>.() -> Unit = {
        expectSuccess = false
        install(WebSockets)
        defaultRequest { url(config.baseUrl.trimEnd('/') + "/") }
    }
    val client = config.engine?.let { HttpClient(it, setup) } ?: HttpClient(CIO, setup)
    client.plugin(HttpSend).intercept { request ->
        session?.let {
            request.header(AUDIENCE_HEADER, it.audience)
            request.header(VERSION_HEADER, it.clientVersion.appVersion)
        }
        val token = session?.repository?.current()?.accessToken
        token?.let { request.bearerAuth(it) }
        var call = transport { execute(request) }
        if (session != null && call.response.status == HttpStatusCode.Unauthorized && token != null &&
            session.repository.refresh()
        ) {
            request.headers.remove(HttpHeaders.Authorization)
            session.repository.current()?.accessToken?.let { request.bearerAuth(it) }
            call = transport { execute(request) }
            if (call.response.status == HttpStatusCode.Unauthorized) session.repository.clear()
        }
        if (call.response.status == HttpStatusCode.UpgradeRequired) session?.repository?.markOutdated()
        call
    }
    return client
}

private suspend fun <T> transport(block: suspend () -> T): T = try {
    block()
} catch (e: CancellationException) {
    throw e
} catch (e: ApiException) {
    throw e
} catch (e: Exception) {
    throw ApiException.Network(e)
}

/** Sends [message] as a protobuf body and asks for a protobuf answer. */
fun HttpRequestBuilder.protobufBody(message: Message<*, *>) {
    contentType(PROTOBUF)
    acceptProtobuf()
    setBody(message.encode())
}

fun HttpRequestBuilder.acceptProtobuf() {
    accept(PROTOBUF)
}

/** Throws the [ApiException] that a non-2xx answer stands for. */
suspend fun HttpResponse.throwOnFailure() {
    if (status.isSuccess()) return
    throw when (status) {
        HttpStatusCode.Unauthorized -> ApiException.Unauthorized()
        HttpStatusCode.UpgradeRequired -> ApiException.AppOutdated()
        else -> ApiException.Http(status.value, apiError())
    }
}

/** The error body of a failed answer, or null when it has none that decodes. */
suspend fun HttpResponse.apiError(): ApiError? =
    runCatching { readRawBytes().takeIf { it.isNotEmpty() }?.let(ApiError.ADAPTER::decode) }.getOrNull()
