package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.erg.desktop.cache.Sourced
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.loading
import app.caltetor.erg.desktop.resources.nav_other_races
import app.caltetor.erg.desktop.resources.nav_race_control
import app.caltetor.erg.desktop.resources.nav_regattas
import app.caltetor.erg.desktop.resources.regatta_new
import app.caltetor.erg.desktop.resources.regattas_empty
import app.caltetor.erg.desktop.resources.regattas_no_club
import app.caltetor.erg.desktop.resources.retry
import app.caltetor.proto.v1.erg.RegattaList
import org.jetbrains.compose.resources.stringResource

/**
 * The application frame: the content host that switches per [Route], with the current
 * connectivity provided to everything under it.
 */
@Composable
fun Shell(container: AppContainer, resolver: ResolveConnection, regattas: Loader<Sourced<RegattaList>>) {
    val nav = container.navigator
    val route by nav.route.collectAsState()
    val state by resolver.state.collectAsState()
    // Everything under this provider reads connectivity from LocalConnectivity instead of taking
    // it as a parameter, and it recomposes when the resolver state changes.
    CompositionLocalProvider(LocalConnectivity provides state.connectivity) {
            Screens(container, route, nav, regattas)
        }
}

@Composable
private fun Sidebar(
    regattas: Loader<Sourced<RegattaList>>,
    route: Route,
    onRoute: (Route) -> Unit,
    onNew: () -> Unit,
) {
    // A regatta stays highlighted while one of its races is open. Every other route highlights no
    // regatta.
    val activeRegatta = when (val route = route) {
        is Route.Regatta -> route.id
        is Route.Race -> route.regattaId
        else -> null
    }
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
            // While nothing is loaded, the check against true treats the missing list as false, so
            // the button is disabled. It is enabled only when the list has at least one club and
            // connectivity allows editing.
            GhostButton(stringResource(Res.string.regatta_new), onNew, enabled = regattas.ready?.value?.clubs?.isNotEmpty() == true && LocalConnectivity.current.canEdit)
        }
        when (val load = regattas.value) {
            Load.Loading -> Loading(stringResource(Res.string.loading))
            is Load.Failed -> Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ErrorLine(load.error.errorText())
                // Retrying reloads the same loader, so the list moves back through Loading.
                SecondaryButton(stringResource(Res.string.retry), onClick = regattas::reload)
            }
            is Load.Ready -> {
                val list = load.value.value
                // An empty list gets its own message when there are no clubs, because no regatta
                // can be created then.
                if (list.regattas.isEmpty()) {
                    MutedText(
                        stringResource(if (list.clubs.isEmpty()) Res.string.regattas_no_club else Res.string.regattas_empty),
                        Modifier.padding(12.dp),
                    )
                } else {
                    for (regatta in list.regattas) {
                        // Blank parts are dropped before joining, so a regatta with only a
                        // location shows just the location without a separator.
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
        LabelText(stringResource(Res.string.nav_race_control), Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
        // This entry also stays active inside race control when that was opened from other races.
        NavItem(
            title = stringResource(Res.string.nav_other_races),
            subtitle = null,
            active = route == Route.OtherRaces || (route is Route.RaceControl && route.back == Route.OtherRaces),
            onClick = { onRoute(Route.OtherRaces) },
        )
    }
}
