/*
 * Builds the signed-in workspace for one session and lays out its chrome. Shell creates the
 * per-session services (reachability, the regatta store and the USB effect chain), starts the
 * background loops for result resending, mirror pruning and offline probing, and hands everything
 * to ShellRoot. Connectivity is also provided through LocalConnectivity, so nested UI such as the
 * Sidebar reads the same instance. TitleBar and Sidebar draw the window chrome from the values
 * Shell passes down, and NavItem renders each sidebar row with its active highlight.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.caltetor.core.auth.AuthSession
import app.caltetor.erg.desktop.AppDirs
import app.caltetor.erg.desktop.api.Connectivity
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.cache.RegattaStore
import app.caltetor.erg.desktop.cache.ScheduleCache
import app.caltetor.erg.desktop.cache.Sourced
import app.caltetor.erg.desktop.chain.ChainController
import app.caltetor.erg.desktop.chain.PhoenixChainLink
import app.caltetor.erg.desktop.chain.ResultResender
import app.caltetor.erg.desktop.chain.ResultStore
import app.caltetor.erg.desktop.chain.UsbChainPort
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.app_name
import app.caltetor.erg.desktop.resources.loading
import app.caltetor.erg.desktop.resources.nav_other_races
import app.caltetor.erg.desktop.resources.nav_race_control
import app.caltetor.erg.desktop.resources.nav_regattas
import app.caltetor.erg.desktop.resources.regatta_new
import app.caltetor.erg.desktop.resources.regattas_empty
import app.caltetor.erg.desktop.resources.regattas_no_club
import app.caltetor.erg.desktop.resources.retry
import app.caltetor.erg.desktop.resources.shell_sign_out
import app.caltetor.erg.desktop.resources.shell_theme_dark
import app.caltetor.erg.desktop.resources.shell_theme_light
import app.caltetor.erg.desktop.resources.update_badge
import app.caltetor.erg.desktop.update.RaceActivity
import app.caltetor.erg.desktop.update.Updater
import app.caltetor.proto.v1.erg.Regatta
import app.caltetor.proto.v1.erg.RegattaList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.collections.setOfNotNull
import org.jetbrains.compose.resources.stringResource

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
    // Keyed on session and cache, so signing in again or swapping the mirror builds a fresh store.
    // The cache-key lambda yields null when the session holds no user_id; with baseUrl B and id 7
    // it yields "B|7".
    val store = remember(session, cache) {
        RegattaStore(
            RegattaApi(session.authedClient, connectivity),
            cache,
            // Scope the mirror per signed-in account (baseUrl|user_id).
            { session.store.get("user_id")?.let { id -> "${session.baseUrl}|$id" } },
        )
    }
    // Loads the regatta list through this store; the Sidebar renders it and calls its reload on
    // retry.
    val regattas = rememberLoader(store) { store.regattas() }
    // Starts as null and is filled asynchronously from the session store, re-read when the session
    // changes; TitleBar shows no email while it is null.
    val email by produceState<String?>(null, session) { value = session.store.get("user_email") }
    val offer by updater.offer.collectAsState()
    // Read during composition so a change in reachability recomposes Shell and restarts the probe
    // effect keyed on it below.
    val online = connectivity.online
    // Shell-scoped coroutine scope handed to the screens.
    val scope = rememberCoroutineScope()
    // Route, dialog and projector are state the root changes.
    val route = remember { mutableStateOf<Route>(Route.Home) }
    // Whether the new-regatta flow is open; the Sidebar's New button opens it through ShellRoot.
    val creating = remember { mutableStateOf(false) }
    // The regatta the projector window shows; null while hidden.
    val projector = remember { mutableStateOf<Regatta?>(null) }
    // Effect chain on the USB port, rebuilt per session and result queue, with its own supervisor scope.
    val chain = remember(session, results) {
        // SupervisorJob keeps one failed chain coroutine from cancelling its siblings; links
        // created by the controller run in this same scope.
        val chainScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        ChainController(
            UsbChainPort, ChainController.venueStore(AppDirs.dataDir()), results, raceActivity,
            linkFor = { raceId -> PhoenixChainLink.of(session, chainScope, raceId) },
            scope = chainScope,
        )
    }
    // Runs when session or results change, or when Shell leaves composition, so a replaced
    // controller is closed instead of left holding the port.
    DisposableEffect(chain) { onDispose { chain.close() } }
    // Retry loop: every minute, resend pending results if the queue holds any.
    if (results != null) {
        // Restarts whenever the queue or session changes and is cancelled with Shell; the loop
        // below ends only through that cancellation.
        LaunchedEffect(results, session) {
            // Runs once at the start of each launch, before any resend attempt.
            results.prune()
            // Links here use the effect's own scope, so they are cancelled with this loop, unlike
            // the chain's links, which live in chainScope.
            val resender = ResultResender(
                results,
                linkFor = { raceId -> PhoenixChainLink.of(session, this, raceId) },
                // Skip the race the chain is currently executing.
                running = { setOfNotNull(chain.race?.raceId) },
            )
            // delay is the cancellation point that lets this endless loop stop when the effect is
            // disposed.
            while (true) {
                // An empty queue skips the send entirely; sending moves to the IO dispatcher so
                // network and disk work stays off the UI thread.
                if (results.pendingCount.value > 0) withContext(Dispatchers.IO) { sendAllCatching(resender) }
                // The wait happens after every pass, including passes that send nothing.
                delay(ResultResender.EVERY_MS)
            }
        }
    }
    // Prune the regatta mirror once per store.
    LaunchedEffect(store) { store.prune() }
    // While offline, re-probe every PROBE_MS until back online.
    LaunchedEffect(online) {
        // The condition reads live state each round: launched while online, the loop exits at
        // once; gone offline at t=0, it probes at 10 s, 20 s and so on until connectivity reports
        // online.
        while (!connectivity.online) {
            delay(PROBE_MS)
            store.probe()
        }
    }

    // Everything below this point that reads LocalConnectivity sees this session's instance, for
    // example the Sidebar's canEdit check.
    CompositionLocalProvider(LocalConnectivity provides connectivity) {
    ShellRoot(regattas, store.api, session, onOpenUpdate,
        dark, onToggleTheme, scope, store, onSignOut, online, email, offer, route, creating,
        raceActivity, projector, chain)
    }
}

// Top bar with the app name, host, optional update badge and email, theme toggle and sign-out.
@Composable
internal fun TitleBar(
    host: String,
    email: String?,
    newVersion: String?,
    onOpenUpdate: () -> Unit,
    dark: Boolean,
    onToggleTheme: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Fixed 40 dp bar; items are spaced 12 dp apart and centred vertically.
    Row(
        Modifier.fillMaxWidth().height(40.dp).background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(Res.string.app_name),
            color = MaterialTheme.colorScheme.primary,
            style = bodyStyle().copy(fontWeight = FontWeight.Bold),
        )
        MutedText(host)
        // Takes all remaining width, pushing the badge, email and buttons to the right edge.
        Spacer(Modifier.weight(1f))
        // The update badge appears only while the updater offers a version.
        if (newVersion != null) {
            GhostButton(stringResource(Res.string.update_badge, newVersion), onOpenUpdate)
        }
        if (email != null) MutedText(email)
        // The label names the theme the click switches to: dark mode shows the light label.
        GhostButton(
            stringResource(if (dark) Res.string.shell_theme_light else Res.string.shell_theme_dark),
            onToggleTheme,
        )
        GhostButton(stringResource(Res.string.shell_sign_out), onSignOut)
    }
}

@Composable
internal fun Sidebar(
    regattas: Loader<Sourced<RegattaList>>,
    route: Route,
    onRoute: (Route) -> Unit,
    onNew: () -> Unit,
) {
    // A race route highlights its parent regatta through regattaId; every other route highlights
    // no regatta.
    val activeRegatta = when (route) {
        is Route.Regatta -> route.id
        is Route.Race -> route.regattaId
        else -> null
    }
    // Fixed 248 dp column that scrolls when the regatta list overflows the window height.
    Column(
        Modifier
            .width(248.dp)
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LabelText(stringResource(Res.string.nav_regattas), Modifier.weight(1f))
            // If the loader holds no ready value, the comparison with true fails, so New stays
            // disabled while loading, after a failure, with no clubs, or when connectivity forbids
            // editing.
            GhostButton(stringResource(Res.string.regatta_new), onNew, enabled = regattas.ready?.value?.clubs?.isNotEmpty() == true && LocalConnectivity.current.canEdit)
        }
        // One of three branches renders: a spinner, an error with retry, or the list.
        when (val load = regattas.value) {
            Load.Loading -> Loading(stringResource(Res.string.loading))
            is Load.Failed -> Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ErrorLine(errorText(load.error))
                // Retry asks the same loader to fetch again instead of rebuilding the sidebar.
                SecondaryButton(stringResource(Res.string.retry), onClick = regattas::reload)
            }
            is Load.Ready -> {
                // The outer value is the Sourced wrapper; the inner one is the RegattaList itself.
                val list = load.value.value
                // An empty list gets one of two messages: no club at all, or a club with no
                // regattas yet.
                if (list.regattas.isEmpty()) {
                    MutedText(
                        stringResource(if (list.clubs.isEmpty()) Res.string.regattas_no_club else Res.string.regattas_empty),
                        Modifier.padding(12.dp),
                    )
                } else {
                    for (regatta in list.regattas) {
                        // The subtitle joins the shown start date and the location with a middle
                        // dot, dropping blank parts; a regatta with a blank location shows only
                        // its date.
                        NavItem(
                            title = regatta.name,
                            subtitle = listOf(Dates.showIsoDate(regatta.start_date), regatta.location).filter { it.isNotBlank() }.joinToString(" \u00b7 "),
                            active = regatta.id == activeRegatta,
                            onClick = { onRoute(Route.Regatta(regatta.id)) },
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The race-control group sits 16 dp below the regatta list.
        LabelText(stringResource(Res.string.nav_race_control), Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
        // Also highlighted inside race control when that screen was opened from Other races, so
        // the user keeps their place.
        NavItem(
            title = stringResource(Res.string.nav_other_races),
            subtitle = null,
            active = route == Route.OtherRaces || (route is Route.RaceControl && route.back == Route.OtherRaces),
            onClick = { onRoute(Route.OtherRaces) },
        )
    }
}

@Composable
private fun NavItem(title: String, subtitle: String?, active: Boolean, onClick: () -> Unit) {
    // Read here because the drawBehind lambda is not composable and cannot read MaterialTheme
    // itself.
    val brand = MaterialTheme.colorScheme.primary
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // Exposes the highlight to accessibility services as well as visually.
                selected = active
            }
            // Flat background highlight.
            .background(if (active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)
            // 좌측 ink bar — 활성 표시용.
            .drawBehind {
                // The bar is 2 dp wide converted to pixels and spans the item's full height at its
                // left edge.
                if (active) drawRect(brand, size = size.copy(width = 2.dp.toPx()))
            }
            .clickable(onClick = onClick)
            .heightIn(min = 32.dp)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The active title gets a medium weight; long names wrap to two lines at most, then end in
        // an ellipsis.
        Text(
            text = title,
            style = bodyStyle().copy(
                fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
            ),
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Rows with a null or blank subtitle, such as Other races, show only the title.
        if (!subtitle.isNullOrBlank()) {
            MutedText(subtitle)
        }
    }
}
