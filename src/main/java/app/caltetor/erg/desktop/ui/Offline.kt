package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.CaltetorStatus
import app.caltetor.erg.desktop.api.Connectivity
import app.caltetor.erg.desktop.cache.Cached
import app.caltetor.erg.desktop.cache.Sourced
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.offline_banner
import app.caltetor.erg.desktop.resources.saved_copy
import app.caltetor.erg.desktop.resources.saved_copy_stale
import org.jetbrains.compose.resources.stringResource
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Current connectivity state, read by offline-aware screens. */
val LocalConnectivity = staticCompositionLocalOf { Connectivity() }

/** Full-width offline banner on a tinted warning background. */
@Composable
fun OfflineBanner() {
    val warn = CaltetorStatus.colors.warning
    // The polite live region lets screen readers announce the banner when it appears, without
    // interrupting current speech.
    Text(
        stringResource(Res.string.offline_banner),
        modifier = Modifier.fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite }
            .background(warn.copy(alpha = 0.16f))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = bodyStyle(),
    )
}

/**
 * Shows when a saved copy was stored: the time alone if it is from today,
 * otherwise the full instant. Past an hour it switches to the stale notice.
 */
@Composable
fun SavedCopyLine(savedAtMs: Long, nowMs: Long = System.currentTimeMillis()) {
    val zone = ZoneId.systemDefault()
    val saved = Instant.ofEpochMilli(savedAtMs).atZone(zone)
    // "Today" comes from the system clock in the default zone, not from nowMs, which only decides
    // staleness.
    val stamp = if (saved.toLocalDate() == LocalDate.now(zone)) {
        Dates.formatTime(saved.toLocalTime())
    } else {
        Dates.showInstant(saved.toInstant().toString(), zone)
    }
    // A copy exactly an hour old still gets the plain line, since the test is strictly greater.
    if (nowMs - savedAtMs > Cached.DEFAULT_STALE_AFTER_MS) NoticeLine(stringResource(Res.string.saved_copy_stale, stamp))
    else MutedText(stringResource(Res.string.saved_copy, stamp))
}

/**
 * While online, reloads a loader that has failed or is showing a cached copy.
 * Re-checked whenever the loader or the online state changes.
 */
@Composable
fun <T> ReloadWhenOnline(loader: Loader<Sourced<T>>) {
    val online = LocalConnectivity.current.online
    // Keyed on both loader and online, so coming back online or getting a new loader runs the
    // check again.
    LaunchedEffect(loader, online) {
        if (online) {
            // Only chase a cache stamp or a failed load; a live screen is left alone.
            val needsFetch = loader.value is Load.Failed || loader.ready?.fromCache == true
            if (needsFetch) loader.reload()
        }
    }
}
