/*
 * Boots the desktop app. It resolves the server address, builds the auth session, and opens the
 * local database that backs both the schedule cache and the result store. It then starts the
 * updater before opening the Compose window that hosts the UI. One RaceActivity instance is shared
 * by the updater, as its install guard, and by the UI, so both see the same race state.
 */
package app.caltetor.erg.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import java.awt.Dimension
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import app.caltetor.core.auth.AuthSession
import app.caltetor.core.network.ClientVersion
import app.caltetor.core.network.CaltetorApiConfig
import app.caltetor.core.network.createCaltetorHttpClient
import app.caltetor.erg.desktop.cache.DesktopDatabase
import app.caltetor.erg.desktop.cache.ScheduleCache
import app.caltetor.erg.desktop.chain.ResultStore
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.app_icon
import app.caltetor.erg.desktop.resources.app_name
import app.caltetor.erg.desktop.ui.ErgDesktopApp
import app.caltetor.erg.desktop.ui.LocalAppWindow
import app.caltetor.erg.desktop.update.Installation
import app.caltetor.erg.desktop.update.Installer
import app.caltetor.erg.desktop.update.RaceActivity
import app.caltetor.erg.desktop.update.ReleaseClient
import app.caltetor.erg.desktop.update.Updater

fun main() {
    // The environment variable wins over the system property; a plain-HTTP non-loopback address
    // throws here, before any window opens.
    val baseUrl = resolveServerUrl(System.getenv(SERVER_URL_ENV), System.getProperty(SERVER_URL_PROPERTY))
    // This client version and runningVersion in createUpdater are separate copies of the same
    // literal; change them together.
    val session = AuthSession(
        config = CaltetorApiConfig(baseUrl),
        secureStore = KeyringSecureStore(),
        audience = "erg_desktop",
        clientVersion = ClientVersion("1.1.0"),
    )
    // This single instance must reach both the updater and ErgDesktopApp, or the install guard
    // would not see races the UI runs.
    val raceActivity = RaceActivity()
    // If the local database can't open, the app still runs, without the schedule cache and
    // without the results store.
    val (cache, resultStore) = runCatching { DesktopDatabase.open(AppDirs.dataDir()) }
        .map { ScheduleCache(it) to ResultStore(it) }
        .getOrDefault(null to null)
    val updater = createUpdater(baseUrl, raceActivity)
    // The updater starts before the window, watching the session's appOutdated state.
    updater.start(session.repository.appOutdated)
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = stringResource(Res.string.app_name),
            icon = painterResource(Res.drawable.app_icon),
            state = rememberWindowState(size = DpSize(1280.dp, 820.dp)),
        ) {
            // An AWT size in pixels, so the window cannot shrink below 960×600.
            window.minimumSize = Dimension(960, 600)
            // Hands the AWT window to any composable below that reads LocalAppWindow.
            CompositionLocalProvider(LocalAppWindow provides window) {
                // cache and results are both null when the database failed to open.
                ErgDesktopApp(
                    session = session,
                    cache = cache,
                    results = resultStore,
                    updater = updater,
                    raceActivity = raceActivity,
                    onQuit = ::exitApplication,
                )
            }
        }
    }
}

/**
 * The app's updater. A packaged install gets an installer; dev runs (no
 * installation detected) get none.
 */
private fun createUpdater(baseUrl: String, raceActivity: RaceActivity): Updater {
    // With SupervisorJob, one failing child coroutine does not cancel its siblings.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Returns null when no installation is found, leaving installer null.
    val installation = Installation.detect()
    val installer = installation?.let {
        val updatesDir = AppDirs.dataDir().resolve("updates")
        // Relaunch here simply ends the JVM with exit status 0.
        Installer(
            installation = it,
            relaunch = { exitProcess(0) },
            updatesDir = updatesDir,
        )
    }
    return Updater(
        releases = ReleaseClient(createCaltetorHttpClient(CaltetorApiConfig(baseUrl), null), baseUrl),
        keys = BuildInfo.RELEASE_KEYS,
        runningVersion = "1.1.0",
        installer = installer,
        // The race activity guards installs.
        guard = raceActivity,
        scope = scope,
    )
}
