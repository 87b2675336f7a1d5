// STAND-IN for the caltetor server's HTTP conventions (see StubServer.kt): protobuf bodies, the
// error body of a refused request and the check of the client's version.
package app.caltetor.stubs.server

import app.caltetor.proto.v1.ApiError
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes

val PROTOBUF = ContentType("application", "x-protobuf")

/** A refusal that the routes turn into an error answer. */
class Refused(
    val status: HttpStatusCode,
    val code: String,
    message: String,
    val fields: Map<String, String> = emptyMap(),
) : Exception(message)

suspend fun ApplicationCall.respondProto(message: Message<*, *>, status: HttpStatusCode = HttpStatusCode.OK) =
    respondBytes(message.encode(), PROTOBUF, status)

suspend fun <T> ApplicationCall.receiveProto(adapter: ProtoAdapter<T>): T = adapter.decode(receive<ByteArray>())

suspend fun ApplicationCall.respondError(e: Refused) = respondProto(
    ApiError(e.code, e.message.orEmpty(), e.fields.map { (field, message) -> ApiError.FieldError(field, message) }),
    e.status,
)

/** Runs [block] for a signed-in, up-to-date client; answers 401, 426 or the refusal otherwise. */
suspend fun ApplicationCall.guarded(data: StubData, options: Options, block: suspend (Account) -> Unit) {
    try {
        checkVersion(options)
        val token = request.header("Authorization")?.removePrefix("Bearer ")
        val account = token?.let(data::accountFor)
            ?: throw Refused(HttpStatusCode.Unauthorized, "unauthorized", "sign in")
        block(account)
    } catch (e: Refused) {
        respondError(e)
    }
}

/** 426 `app_outdated` for a client older than `--min-version`. */
fun ApplicationCall.checkVersion(options: Options) {
    val version = request.header("X-Client-Version") ?: return
    if (older(version, options.minVersion)) {
        throw Refused(HttpStatusCode.UpgradeRequired, "app_outdated", "this app version is no longer supported")
    }
}

fun older(version: String, than: String): Boolean {
    val a = version.split('.').map { it.toIntOrNull() ?: 0 }
    val b = than.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(a.size, b.size)) {
        val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
        if (d != 0) return d < 0
    }
    return false
}

fun notFound(): Nothing = throw Refused(HttpStatusCode.NotFound, "not_found", "not found")
