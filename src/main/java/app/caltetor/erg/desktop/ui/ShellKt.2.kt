package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.caltetor.core.auth.AuthSession
import app.caltetor.core.racecontrol.ErgRaceControlScreen
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.cache.RegattaStore
import app.caltetor.erg.desktop.chain.ChainController
import app.caltetor.erg.desktop.projector.ProjectorWindow
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.regattas_pick
import app.caltetor.erg.desktop.resources.regattas_pick_text
import app.caltetor.erg.desktop.update.RaceActivity
import app.caltetor.erg.desktop.update.UpdateOffer
import app.caltetor.proto.v1.erg.RaceSummary
import app.caltetor.proto.v1.erg.Regatta

import io.ktor.http.Url
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun Shell(
    session: AuthSession,
    api: RegattaApi,
    store: RegattaStore,
    sseFeed: RegattaSseFeed,
    dark: Boolean,
    onToggleTheme: () -> Unit,
    onOpenUpdate: () -> Unit,
    updateOffer: UpdateOffer?,
    onSignOut: () -> Unit,
) {
    // Keyed on store and session, so a new session builds a fresh loader instead of reusing the
    // previous session's regattas.
    val regattas = remember(store, session) {
        Loader(scope = object : RegattaScope {}, cleanup = SessionCleaner(store), fetch = LambdaApiCall(store, api, session))
    }
    var route by remember { mutableStateOf<Route>(Route.Home) }
    var creating by remember { mutableStateOf(false) }
    val raceActivity = remember { RaceActivity() }
    var projector by remember { mutableStateOf<Regatta?>(null) }
    val online = rememberOnline(store, sseFeed, session, regattas, api).value
    val scope = rememberCoroutineScope()
    // Starts empty and stays empty when the store has no email, because null is mapped to an empty
    // string.
    val email by produceState(initialValue = "") { value = store.userEmail().orEmpty() }
    // TitleBar reads the latest update offer through this state without restarting anything that
    // captured the earlier value.
    val offer by rememberUpdatedState(updateOffer)
    // Restored once per session and shares raceActivity, so the chain panel sees the same race
    // activity as the control screen.
    val chain = remember(session) { ChainController.restore(session, raceActivity) }

    ProvideCaltetorRepo(session, store) {
        Surface(color = MaterialTheme.colorScheme.background) {
            ReloadWhenOnline(regattas)
            Column(Modifier.fillMaxSize()) {
                // Show the server's host name, or the raw base URL if it cannot be parsed.
                val host = remember(session) {
                    runCatching { Url(session.baseUrl).host }.getOrDefault(session.baseUrl)
                }
                TitleBar(
                    host,
                    email,
                    offer?.release?.version,
                    onOpenUpdate,
                    dark,
                    onToggleTheme,
                    remember(scope, store, onSignOut) {
                        {
                            // The store is cleared before onSignOut runs, so sign-out only
                            // proceeds once the cached data is gone.
                            scope.launch {
                                store.clear()
                                onSignOut()
                            }
                        }
                    }
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // The offline banner appears only when rememberOnline reports no connection.
                if (!online) {
                    OfflineBanner()
                }
                Row(Modifier.fillMaxSize()) {
                    Sidebar(
                        regattas,
                        route,
                        remember { { selected: Route -> route = selected } },
                        remember { { creating = true } }
                    )
                    VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                        when (val r = route) {
                            Route.Home -> {
                                Column(Modifier.padding(16.dp)) {
                                    EmptyState(
                                        stringResource(Res.string.regattas_pick),
                                        stringResource(Res.string.regattas_pick_text)
                                    )
                                }
                            }

                            is Route.Regatta -> {
                                RegattaPane(
                                    store,
                                    r.id,
                                    remember(regattas) { regattas::reload },
                                    remember(regattas) {
                                        {
                                            regattas.reload()
                                            route = Route.Home
                                        }
                                    },
                                    remember(r) { { raceId: String -> route = Route.Race(r.id, raceId) } },
                                    remember(r) { { route = Route.Race(r.id, "") } },
                                    remember { { regatta: Regatta -> projector = regatta } }
                                )
                            }

                            is Route.Race -> {
                                RacePane(
                                    store,
                                    r.regattaId,
                                    r.raceId,
                                    remember(r) { { route = Route.Regatta(r.regattaId) } },
                                    remember(r) { { raceId: String -> route = Route.Race(r.regattaId, raceId) } },
                                    remember(r) { { route = Route.Regatta(r.regattaId) } },
                                    remember(r) { { race: RaceSummary -> route = Route.RaceControl(race, r) } }
                                )
                            }

                            Route.OtherRaces -> {
                                OtherRacesPane(
                                    session,
                                    api,
                                    remember { { race: RaceSummary -> route = Route.RaceControl(race, Route.OtherRaces) } }
                                )
                            }

                            is Route.RaceControl -> {
                                // Mark the race as active while its control screen is shown.
                                DisposableEffect(r.race.id) {
                                    raceActivity.enter(r.race.id)
                                    onDispose { raceActivity.leave(r.race.id) }
                                }
                                // The RaceControl route carries the route to return to, so back
                                // goes to the race pane or to the other-races list, depending on
                                // where the screen was opened.
                                ErgRaceControlScreen(
                                    session,
                                    r.race,
                                    remember(r) { { route = r.back } },
                                    remember(raceActivity, r) { { status: String -> raceActivity.report(r.race.id, status) } },
                                    { ChainPanel(chain, r.race) },
                                    {}
                                )
                            }
                        }
                    }
                }
            }
            if (creating) {
                RegattaDialog(
                    api,
                    null,
                    regattas.ready?.value?.clubs ?: emptyList(),
                    remember { { creating = false } },
                    remember(regattas) {
                        { created: Regatta ->
                            creating = false
                            // The list is reloaded and the route moves straight to the new
                            // regatta, whose id comes from the created object.
                            regattas.reload()
                            route = Route.Regatta(created.id)
                        }
                    }
                )
            }
            // The projector window stays open while a regatta is set; closing it clears the state,
            // which removes the window.
            projector?.let { regatta ->
                ProjectorWindow(session, store, regatta.id, regatta.name, remember { { projector = null } })
            }
        }
    }
}
