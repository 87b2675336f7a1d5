package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.caltetor.core.auth.AuthSession
import app.caltetor.erg.desktop.chain.ChainController
import app.caltetor.erg.desktop.chain.ChainLink
import app.caltetor.erg.desktop.chain.PhoenixChainLink
import app.caltetor.erg.desktop.update.RaceActivity
import app.caltetor.erg.desktop.update.UpdateOffer
import app.caltetor.proto.v1.erg.RaceSummary
import app.caltetor.proto.v1.erg.Regatta
import kotlinx.coroutines.CoroutineScope

private fun readRoute(routeState: MutableState<Route>): Route =
    routeState.value
private fun writeRoute(routeState: MutableState<Route>, route: Route) {
    routeState.value = route
}
private fun readCreating(creatingState: MutableState<Boolean>): Boolean =
    creatingState.value
private fun writeCreating(creatingState: MutableState<Boolean>, creating: Boolean) {
    creatingState.value = creating
}
private fun readProjector(projectorState: MutableState<Regatta?>): Regatta? =
    projectorState.value
private fun writeProjector(projectorState: MutableState<Regatta?>, regatta: Regatta) {
    projectorState.value = regatta
}
private fun readEmail(emailState: State<String?>): String? =
    emailState.value
private fun readOffer(offerState: State<UpdateOffer>): UpdateOffer =
    offerState.value

private fun chainLinkFor(
    session: AuthSession,
    chainScope: CoroutineScope,
    raceId: String,
): ChainLink =
    PhoenixChainLink.of(session, chainScope, raceId)

// Releases the chain controller when the effect leaves the composition.
private fun chainDisposable(chain: ChainController, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { chain.stop() }

private fun routeFromUpdate(routeState: MutableState<Route>, it: Route) {
    writeRoute(routeState, it)
}

/**
 * Must only run while the route is Route.Regatta; any other route makes the cast throw
 * ClassCastException.
 */
private fun raceSelected(r: Route, routeState: MutableState<Route>, it: String) {
    writeRoute(routeState, Route.Race((r as Route.Regatta).id, it))
}

/**
 * Same Route.Regatta precondition; the second Route.Race field is left null.
 */
private fun raceSelectedWithoutId(r: Route, routeState: MutableState<Route>) {
    writeRoute(routeState, Route.Race((r as Route.Regatta).id, null))
}

private fun regattaProjectorChanged(projectorState: MutableState<Regatta?>, it: Regatta) {
    writeProjector(projectorState, it)
}

/**
 * Must only run while the route is Route.Race; keeps its regattaId.
 */
private fun regattaFromRace(r: Route, routeState: MutableState<Route>) {
    writeRoute(routeState, Route.Regatta((r as Route.Race).regattaId))
}

/**
 * Stays in the same regatta and replaces only the second Route.Race field.
 */
private fun raceRenamed(r: Route, routeState: MutableState<Route>, it: String) {
    writeRoute(routeState, Route.Race((r as Route.Race).regattaId, it))
}

private fun regattaFromRaceBack(r: Route, routeState: MutableState<Route>) {
    writeRoute(routeState, Route.Regatta((r as Route.Race).regattaId))
}

/**
 * back keeps the whole current route, so leaving race control returns to exactly where it was
 * opened from.
 */
private fun raceControlOpened(r: Route, routeState: MutableState<Route>, it: RaceSummary) {
    writeRoute(routeState, Route.RaceControl(race = it, back = r))
}

/**
 * back is always Route.OtherRaces here, whatever the current route is.
 */
private fun raceControlOtherRaces(routeState: MutableState<Route>, it: RaceSummary) {
    writeRoute(
        routeState,
        Route.RaceControl(race = it, back = Route.OtherRaces)
    )
}

// Tells the race activity tracker that race control for this race was left.
private fun raceControlDisposable(raceActivity: RaceActivity, r: Route, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { raceActivity.clear((r as Route.RaceControl).race.id) }

private fun raceControlBack(r: Route, routeState: MutableState<Route>) {
    writeRoute(routeState, (r as Route.RaceControl).back)
}

/**
 * The cast throws unless the route is Route.RaceControl.
 */
private fun raceControlReport(raceActivity: RaceActivity, r: Route, it: String) {
    raceActivity.report((r as Route.RaceControl).race.id, it)
}

/**
 * Order matters: the creating flag is cleared and the regatta list reloaded before the route moves
 * to the new regatta's id.
 */
private fun regattaLoaded(regattas: Loader, creatingState: MutableState<Boolean>, routeState: MutableState<Route>, it: Regatta) {
    writeCreating(creatingState, false)
    regattas.reload()
    writeRoute(routeState, Route.Regatta(it.id))
}

@Composable
private fun chainPanelContent(chain: ChainController, r: Route) {
    // Requires Route.RaceControl; the third argument is true only for race types in
    // RaceFormState.MACHINE_LEG_TYPES.
    val race = (r as Route.RaceControl).race
    ChainPanel(
        chain,
        race.id,
        RaceFormState.MACHINE_LEG_TYPES.contains(race.race_type),
    )
}
