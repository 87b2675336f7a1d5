package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import app.caltetor.core.auth.AuthSession
import app.caltetor.erg.desktop.AppDirs
import app.caltetor.erg.desktop.api.Connectivity
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.cache.RegattaStore
import app.caltetor.erg.desktop.cache.ScheduleCache
import app.caltetor.erg.desktop.chain.ChainController
import app.caltetor.erg.desktop.chain.PhoenixChainLink
import app.caltetor.erg.desktop.chain.ResultResender
import app.caltetor.erg.desktop.chain.ResultStore
import app.caltetor.erg.desktop.chain.UsbChainPort
import app.caltetor.erg.desktop.update.RaceActivity
import app.caltetor.erg.desktop.update.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.collections.setOfNotNull

/** Background reconnect probe cadence — only runs while offline. */
private const val PROBE_MS = 10_000L

/** The signed-in shell: wires the regatta store, the result queue and the effect chain. */
@Composable
fun Shell(
    session: AuthSession,
    /** Optional offline mirror for the regatta store. */
    cache: ScheduleCache?,
    /** Optional result queue; when null no resend loop runs. */
    results: ResultStore?,
    /** Source of the update offer shown in the shell. */
    updater: Updater,
    /** In-race state, handed to the effect chain. */
    raceActivity: RaceActivity,
    dark: Boolean,
    onOpenUpdate: () -> Unit,
    onToggleTheme: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Shared reachability state, recreated per session.
    val connectivity = remember(session) { Connectivity() }
    // The mirror key is computed on demand. It is null while the session has no user_id.
    val store = remember(session, cache) {
        RegattaStore(
            RegattaApi(session.authedClient, connectivity),
            cache,
            // Scope the mirror per signed-in account (baseUrl|user_id).
            { session.store.get("user_id")?.let { id -> "${session.baseUrl}|$id" } },
        )
    }
    val regattas = rememberLoader(store) { store.regattas() }
    // Stays null until the stored email has been read.
    val email by produceState<String?>(null, session) { value = session.store.get("user_email") }
    val offer by updater.offer.collectAsState()
    val online = connectivity.online
    // Shell-scoped coroutine scope handed to the screens.
    val scope = rememberCoroutineScope()
    var route by remember { mutableStateOf<Route>(Route.Home) }
    var creating by remember { mutableStateOf(false) }
    // The projector window; null while hidden.
    var projector by remember { mutableStateOf<java.awt.Window?>(null) }
    // Effect chain on the USB port, rebuilt per session and result queue, with its own supervisor scope.
    val chain = remember(session, results) {
        // The SupervisorJob keeps one failing child from cancelling the other chain coroutines.
        val chainScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        ChainController(
            UsbChainPort, ChainController.venueStore(AppDirs.dataDir()), results, raceActivity,
            link = { raceId -> PhoenixChainLink.of(session, chainScope, raceId) },
            scope = chainScope,
        )
    }
    // Closes the controller when a new session or result queue rebuilds it, and when the shell
    // leaves composition. Its scope is not tied to composition.
    DisposableEffect(chain) { onDispose { chain.close() } }
    // Retry loop: every minute, resend pending results if the queue holds any.
    if (results != null) {
        LaunchedEffect(results, session) {
            // Runs once per results and session pair, before the first resend pass.
            results.prune()
            // Links are built on this effect's scope, so they are cancelled with it when results
            // or session change.
            val resender = ResultResender(
                results,
                linkFor = { raceId -> PhoenixChainLink.of(session, this, raceId) },
                // Skip the race the chain is currently executing.
                executing = { setOfNotNull(chain.race?.raceId) },
            )
            while (true) {
                // Skips the pass when nothing is pending. Resends run on the IO dispatcher, off
                // the composition thread.
                if (results.pendingCount.value > 0) withContext(Dispatchers.IO) { resender.resend() }
                delay(60_000)
            }
        }
    }
    // Prune the regatta mirror once per store.
    LaunchedEffect(store) { store.prune() }
    // While offline, re-probe every PROBE_MS until back online.
    LaunchedEffect(online) {
        // Checks connectivity.online live rather than the captured key, so the loop ends as soon
        // as a probe flips it back. The effect restarts whenever online changes.
        while (!connectivity.online) {
            // Waits before probing, so the first probe comes PROBE_MS after going offline.
            delay(PROBE_MS)
            store.probe()
        }
    }

    CompositionLocalProvider(LocalConnectivity provides connectivity) {
    ShellRoot(regattas, store.api, session, onOpenUpdate,
        dark, onToggleTheme, scope, store, onSignOut, online, email, offer, route, creating,
        raceActivity, projector, chain)
    }
}
