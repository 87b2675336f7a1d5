package app.caltetor.erg.desktop

import java.net.URI

/** The default server address: the hosted service. */
const val DEFAULT_SERVER_URL = "https://app-server.example"

/** Environment variable giving the server address on this machine. */
const val SERVER_URL_ENV = "CALTETOR_SERVER_URL"

/** JVM system property giving the server address, used when the env variable is unset. */
const val SERVER_URL_PROPERTY = "caltetor.server"

/**
 * Which server the desktop app talks to: first the environment variable, then
 * the JVM system property, then the default. Trailing slashes are trimmed.
 *
 * Scheme policy: `https://…` always passes, and `http://` passes only for
 * loopback hosts (`localhost`, `127.0.0.1`, the `lvh.me` family); anything
 * else is rejected.
 */
fun resolveServerUrl(fromEnv: String?, fromProperty: String? = null): String {
    val raw = listOf(fromEnv, fromProperty)
        .firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotEmpty) }
        ?.trimEnd('/')
        ?: DEFAULT_SERVER_URL
    // The scheme check ignores case, but the address keeps its original casing.
    val lower = raw.lowercase()
    return when {
        lower.startsWith("https://") -> raw
        lower.startsWith("http://") -> {
            // The host as a URL parser reads it, past any user-info part.
            val host = URI.create(lower).host.orEmpty()
            val loopback = host == "localhost" || host == "127.0.0.1" ||
                host == "lvh.me" || host.endsWith(".lvh.me")
            require(loopback) {
                "Refusing the plain-HTTP server '$raw': set $SERVER_URL_ENV to an https:// address."
            }
            raw
        }
        else -> throw IllegalArgumentException(
            "Invalid server address '$raw': it must start with https://.",
        )
    }
}
