package app.caltetor.erg.desktop.auth

import java.awt.Desktop
import java.net.URI

/**
 * Open the user's default browser at [uri]. Tries AWT `Desktop.browse`
 * first, then falls back to the OS's own open command (`xdg-open` /
 * `open` / `rundll32`).
 *
 * Returns false if neither worked.
 */
internal fun openSystemBrowser(uri: URI): Boolean {
    val awt = runCatching {
        Desktop.isDesktopSupported() &&
            Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
    }.getOrDefault(false)
    if (awt) {
        // browse can still throw after BROWSE is reported supported; that falls through to the OS
        // command.
        val opened = runCatching { Desktop.getDesktop().browse(uri) }
        if (opened.isSuccess) return true
    }
    val os = (System.getProperty("os.name") ?: "").lowercase()
    val cmd = when {
        os.startsWith("mac") -> listOf("open", uri.toString())
        os.startsWith("windows") -> listOf("rundll32", "url.dll,FileProtocolHandler", uri.toString())
        else -> listOf("xdg-open", uri.toString())
    }
    // Success means only that the process started; its exit code is never checked.
    val fallback = runCatching { ProcessBuilder(cmd).inheritIO().start() }
    return fallback.isSuccess
}
