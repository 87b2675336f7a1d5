package app.caltetor.erg.desktop.auth

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.coroutines.CompletableDeferred
import kotlin.text.Charsets

/**
 * A single-use HTTP listener on 127.0.0.1 that waits for the browser to
 * come back to [redirectUri] with the authorisation result, then answers
 * with a small page.
 *
 * Once a callback has been accepted, further requests are answered with a 404
 * and cannot change the outcome.
 */
internal class LoopbackListener private constructor(
    private val server: HttpServer,
    private val expectedState: String,
    private val pages: CallbackPages,
) : AutoCloseable {

    /**
     * Completes at most once. The first accepted callback decides the result, and later complete
     * calls have no effect.
     */
    private val result = CompletableDeferred<Callback>()

    init {
        // Closing in finally releases the exchange even when handle throws, for example on a
        // malformed percent escape.
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        // No executor is set, so handlers run one at a time on the server's own thread. The
        // completed check and the complete call in handle cannot interleave.
        server.start()
    }

    /** The port the server actually bound. */
    val port: Int
        get() = server.address.port

    val redirectUri: String
        get() = "http://127.0.0.1:$port$PATH"

    /** Suspends until the browser lands on the callback, then yields what happened there. */
    suspend fun await(): Callback = result.await()

    /** Stops the server at once and releases the port. */
    override fun close() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path != PATH || exchange.requestMethod != "GET" || result.isCompleted) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        // rawQuery keeps percent escapes, so parseQuery decodes exactly once. A request with no
        // query gives an empty map, which fails the state check.
        val query = parseQuery(exchange.requestURI.rawQuery)

        // A callback carrying a different state gets the foreign page
        // and does not resolve the login.
        if (query["state"] != expectedState) {
            // The result stays open, so the matching callback can still arrive afterwards.
            respond(exchange, 400, pages.foreign)
            return
        }

        // error is checked before code, so a response carrying both counts as a failure.
        val callback = when {
            query["error"] == "access_denied" -> Callback.Denied
            query["error"] != null -> Callback.Failed(query["error"] ?: "")
            query["code"].isNullOrEmpty() -> Callback.Failed("no_code")
            else -> Callback.Code(query.getValue("code"))
        }
        val status = when (callback) {
            is Callback.Code, is Callback.Denied -> 200
            else -> 400
        }
        val page = when (callback) {
            is Callback.Code -> pages.signedIn
            Callback.Denied -> pages.denied
            is Callback.Failed -> pages.failed
        }
        // The page is written before the result completes, because the waiting side may then close
        // the server with stop(0) and cut the response.
        respond(exchange, status, page)
        result.complete(callback)
    }

    private fun respond(exchange: HttpExchange, status: Int, page: Page) {
        // The length sent below counts UTF-8 bytes, not characters, so it still matches for
        // non-ASCII text.
        val body = html(pages.lang, page).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.apply {
            set("Content-Type", "text/html; charset=utf-8")
            set("Cache-Control", "no-store")
            set("Referrer-Policy", "no-referrer")
            set("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'")
        }
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        /** The callback path we answer on. Everything else is a 404. */
        const val PATH = "/callback"

        /**
         * Opens a listener on a port chosen by the operating system.
         *
         * @param expectedState the `state` value the callback must carry. A
         *   callback whose state does not match is answered with the foreign
         *   page and does not resolve the login attempt.
         */
        fun open(expectedState: String, pages: CallbackPages): LoopbackListener {
            val server = HttpServer.create(
                InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 0),
                0,
            )
            return LoopbackListener(server, expectedState, pages)
        }

        /** Parses `a=1&b=2` into a map, URL-decoding keys and values exactly once. */
        internal fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty()
                .split('&')
                .filter { it.isNotEmpty() }
                .associate { pair ->
                    val key = pair.substringBefore('=')
                    // A pair without '=' gets an empty value. Only the first '=' splits, so
                    // "x=y=z" gives x to "y=z". Duplicate keys keep the last value.
                    val value = pair.substringAfter('=', "")
                    // URLDecoder turns '+' into a space and throws IllegalArgumentException on a
                    // bad percent escape.
                    URLDecoder.decode(key, Charsets.UTF_8) to
                        URLDecoder.decode(value, Charsets.UTF_8)
                }

        /** A self-contained page: no scripts, no remote assets. */
        internal fun html(lang: String, page: Page): String = """
            |<!doctype html>
            |<html lang="${escape(lang)}">
            |<head>
            |<meta charset="utf-8">
            |<meta name="viewport" content="width=device-width, initial-scale=1">
            |<title>${escape(page.title)}</title>
            |<style>
            |:root { color-scheme: dark light; --bg: #0b0f17; --fg: #e6e9ef; --muted: #a3acbd; --edge: #273042; }
            |@media (prefers-color-scheme: light) { :root { --bg: #f7f8fa; --fg: #111827; --muted: #4b5563; --edge: #d1d5db; } }
            |body { margin: 0; background: var(--bg); color: var(--fg); font: 14px/1.5 system-ui, sans-serif; }
            |main { max-width: 28rem; margin: 15vh auto 0; padding: 16px; border: 1px solid var(--edge); border-radius: 8px; }
            |h1 { font-size: 16px; margin: 0 0 8px; }
            |p { margin: 0; color: var(--muted); }
            |</style>
            |</head>
            |<body><main><h1>${escape(page.title)}</h1><p>${escape(page.text)}</p></main></body>
            |</html>
            |""".trimMargin()

        /**
         * Quotes are escaped too because lang is placed inside an attribute value.
         */
        private fun escape(text: String): String = buildString {
            for (c in text) {
                when (c) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '"' -> append("&quot;")
                    '\'' -> append("&#39;")
                    else -> append(c)
                }
            }
        }
    }
}
