/*
 * Builds the signed-in desktop frame as a Compose tree and navigates by writing a shared
 * MutableState<Route>, so recomposition swaps in the pane that matches the new route. ShellRoot
 * reads the route, dialog and projector holders through property delegation and hands each pane
 * remembered lambdas that assign to them. The private helpers below make the same writes as plain
 * functions over those holders. routeIndex maps a route value to an index through a type-switch
 * call site that is linked once and cached. BootstrapCell caches each linked value, or its linkage
 * error, in a two-slot atomic array, and a cached error is rethrown on every later use.
 */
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
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import app.caltetor.core.auth.AuthSession
import app.caltetor.core.racecontrol.ErgRaceControlScreen
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.cache.RegattaStore
import app.caltetor.erg.desktop.cache.Sourced
import app.caltetor.erg.desktop.chain.ChainController
import app.caltetor.erg.desktop.chain.ChainLink
import app.caltetor.erg.desktop.chain.PhoenixChainLink
import app.caltetor.erg.desktop.projector.ProjectorWindow
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.regattas_pick
import app.caltetor.erg.desktop.resources.regattas_pick_text
import app.caltetor.erg.desktop.update.RaceActivity
import app.caltetor.erg.desktop.update.UpdateOffer
import app.caltetor.proto.v1.erg.RaceSummary
import app.caltetor.proto.v1.erg.Regatta
import app.caltetor.proto.v1.erg.RegattaList
import io.ktor.http.Url
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The signed-in frame under [Shell]'s wiring: title bar, offline banner, sidebar, the pane of the
 * current route, the new-regatta dialog and the projector window.
 */
@Composable
internal fun ShellRoot(
    regattas: Loader<Sourced<RegattaList>>,
    api: RegattaApi,
    session: AuthSession,
    onOpenUpdate: () -> Unit,
    dark: Boolean,
    onToggleTheme: () -> Unit,
    scope: CoroutineScope,
    store: RegattaStore,
    onSignOut: () -> Unit,
    online: Boolean,
    email: String?,
    offer: UpdateOffer?,
    routeState: MutableState<Route>,
    creatingState: MutableState<Boolean>,
    raceActivity: RaceActivity,
    projectorState: MutableState<Regatta?>,
    chain: ChainController,
) {
    // Delegation makes a read here subscribe this composition to the holder, and an assignment
    // inside a callback recompose everything that read it.
    var route by routeState
    var creating by creatingState
    var projector by projectorState

    Surface(color = MaterialTheme.colorScheme.background) {
        ReloadWhenOnline(regattas)
        Column(Modifier.fillMaxSize()) {
            // Show the server's host name, or the raw base URL if it cannot be parsed.
            val host = remember(session) {
                runCatching { Url(session.baseUrl).host }.getOrDefault(session.baseUrl)
            }
            // The sign-out lambda clears the store and then calls onSignOut, both in one coroutine
            // on scope, so sign-out always follows clearing. The remember keys rebuild the lambda
            // only when scope, store or onSignOut change.
            TitleBar(
                host,
                email,
                offer?.release?.version,
                onOpenUpdate,
                dark,
                onToggleTheme,
                remember(scope, store, onSignOut) {
                    {
                        scope.launch {
                            store.clear()
                            onSignOut()
                        }
                    }
                }
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // The offline banner appears only while the server is unreachable.
            if (!online) {
                OfflineBanner()
            }
            Row(Modifier.fillMaxSize()) {
                // These lambdas are remembered without keys, so the same instances are kept across
                // recompositions and Sidebar is not handed new callbacks each time.
                Sidebar(
                    regattas,
                    route,
                    remember { { selected: Route -> route = selected } },
                    remember { { creating = true } }
                )
                VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                    // Binding route to r lets each branch smart-cast it and read its fields
                    // without a second state read.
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
                            // RegattaPane receives five callbacks in this order: reload the list,
                            // reload and return Home, open a race by id, open a race with an empty
                            // id, and open the projector for a regatta.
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
                            // Two callbacks go back to the same regatta, one switches to another
                            // race in it, and one opens race control with back set to the current
                            // route r, so leaving control returns to this race.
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
                            // Race control opened from here keeps OtherRaces as its back route.
                            OtherRacesPane(
                                session,
                                api,
                                remember { { race: RaceSummary -> route = Route.RaceControl(race, Route.OtherRaces) } }
                            )
                        }

                        is Route.RaceControl -> {
                            // Forget the race's reported step once its control screen is left.
                            DisposableEffect(r.race.id) {
                                // The effect is keyed on the race id, so moving straight from race
                                // A's control to race B's disposes the old effect and calls leave
                                // with A's id before B's effect starts.
                                onDispose { raceActivity.leave(r.race.id) }
                            }
                            // Back restores r.back, the route that was current when control was
                            // opened. Status strings go to raceActivity under this race's id, and
                            // the chain panel is rendered as a slot inside the screen.
                            ErgRaceControlScreen(
                                session,
                                r.race,
                                remember(r) { { route = r.back } },
                                remember(raceActivity, r) { { status: String -> raceActivity.report(r.race.id, status) } },
                                { chainPanelContent(chain, r) },
                                {}
                            )
                        }
                    }
                }
            }
        }
        // The dialog takes its clubs from the loaded regatta list, or an empty list if nothing has
        // loaded yet. On success it closes, reloads the list and navigates to the new regatta's
        // pane.
        if (creating) {
            RegattaDialog(
                api,
                null,
                regattas.ready?.value?.clubs ?: emptyList(),
                remember { { creating = false } },
                remember(regattas) {
                    { created: Regatta ->
                        creating = false
                        regattas.reload()
                        route = Route.Regatta(created.id)
                    }
                }
            )
        }
        // A non-null projector opens the window for that regatta, and the close callback sets it
        // back to null, which removes the window from the composition.
        projector?.let { regatta ->
            ProjectorWindow(session, store, regatta.id, regatta.name, remember { { projector = null } })
        }
    }
}

/**
 * These read and write helpers touch the state holders directly. writeProjector takes a non-null
 * Regatta, so it can open a projector but not clear one.
 */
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

/**
 * Builds the chain link for one race through PhoenixChainLink.of, using the session and a
 * caller-supplied scope.
 */
private fun chainLinkFor(
    session: AuthSession,
    chainScope: CoroutineScope,
    raceId: String,
): ChainLink =
    PhoenixChainLink.of(session, chainScope, raceId)

// Releases the chain controller when the effect leaves the composition.
private fun chainDisposable(chain: ChainController, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { chain.close() }

private fun routeFromUpdate(routeState: MutableState<Route>, it: Route) {
    writeRoute(routeState, it)
}

/**
 * The caller's route must be a Route.Regatta; any other route makes the cast throw
 * ClassCastException before anything is written.
 */
private fun raceSelected(r: Route, routeState: MutableState<Route>, it: String) {
    writeRoute(routeState, Route.Race((r as Route.Regatta).id, it))
}

private fun raceSelectedWithoutId(r: Route, routeState: MutableState<Route>) {
    // Same as raceSelected, but it writes a Race route whose raceId is null.
    writeRoute(routeState, Route.Race((r as Route.Regatta).id, null))
}

private fun regattaProjectorChanged(projectorState: MutableState<Regatta?>, it: Regatta) {
    writeProjector(projectorState, it)
}

/**
 * Requires a Route.Race and returns to its regatta. regattaFromRaceBack below does the same write.
 */
private fun regattaFromRace(r: Route, routeState: MutableState<Route>) {
    writeRoute(routeState, Route.Regatta((r as Route.Race).regattaId))
}

private fun raceRenamed(r: Route, routeState: MutableState<Route>, it: String) {
    writeRoute(routeState, Route.Race((r as Route.Race).regattaId, it))
}

private fun regattaFromRaceBack(r: Route, routeState: MutableState<Route>) {
    writeRoute(routeState, Route.Regatta((r as Route.Race).regattaId))
}

/**
 * The current route r becomes the back target, so leaving race control restores exactly this
 * route.
 */
private fun raceControlOpened(r: Route, routeState: MutableState<Route>, it: RaceSummary) {
    writeRoute(routeState, Route.RaceControl(race = it, back = r))
}

private fun raceControlOtherRaces(routeState: MutableState<Route>, it: RaceSummary) {
    writeRoute(
        routeState,
        Route.RaceControl(race = it, back = Route.OtherRaces)
    )
}

// Tells the race activity tracker that race control for this race was left.
private fun raceControlDisposable(raceActivity: RaceActivity, r: Route, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { raceActivity.leave((r as Route.RaceControl).race.id) }

private fun raceControlBack(r: Route, routeState: MutableState<Route>) {
    writeRoute(routeState, (r as Route.RaceControl).back)
}

/**
 * The cast means this only works while the route is race control. Anything else throws before the
 * report.
 */
private fun raceControlReport(raceActivity: RaceActivity, r: Route, it: String) {
    raceActivity.report((r as Route.RaceControl).race.id, it)
}

/**
 * Mirrors the dialog's success path in the same order: close the dialog, reload the list, then
 * navigate to the regatta.
 */
private fun regattaLoaded(
    regattas: Loader<*>,
    creatingState: MutableState<Boolean>,
    routeState: MutableState<Route>,
    it: Regatta,
) {
    writeCreating(creatingState, false)
    regattas.reload()
    writeRoute(routeState, Route.Regatta(it.id))
}

@Composable
private fun chainPanelContent(chain: ChainController, r: Route.RaceControl) {
    // The third argument is true only for race types in RaceFormState.MACHINE_LEG_TYPES.
    val race = r.race
    ChainPanel(
        chain,
        race.id,
        RaceFormState.MACHINE_LEG_TYPES.contains(race.race_type),
    )
}

/**
 * Sets the semantics selected flag so accessibility services can read which nav item is active.
 */
private fun SemanticsPropertyReceiver.navItemSelected(active: Boolean) { selected = active }

// Draws a thin brand-coloured bar along the left edge of the active item.
private fun DrawScope.navItemIndicator(active: Boolean, brand: Color) {
    // The bar covers the full height and is 2dp wide. At a density of 2.0 that is 4px starting at
    // the top-left corner.
    if (active) drawRect(color = brand, topLeft = Offset.Zero, size = size.copy(width = 2.dp.toPx()))
}

// Index of the matching route type, linking the type-switch call site on first use.
private fun routeIndex(value: Any?, restart: Int): Int {
    // Slot 0 holds the call site built by SwitchBootstraps.typeSwitch with the labels
    // Route.Regatta and Route.Race. A LinkageError from linking is cached, so every later call
    // rethrows it instead of linking again.
    var linked = BootstrapCell.cells.get(0)
    if (linked == null) try {
        // Arguments after the bootstrap handle are lookup, name, call type and labels. site checks
        // the built target against the third one, routeIndexType.
        val site = BootstrapCell.site(switchHandle(), MethodHandles.lookup(), "typeSwitch", routeIndexType(), Route.Regatta::class.java, Route.Race::class.java)
        linked = BootstrapCell.keep(0, site, null)
    } catch (error: LinkageError) {
        linked = BootstrapCell.keep(0, null, error)
    }
    try {
        // The target returns the index of the first label at or after restart that value is an
        // instance of, so a Route.Race with restart 0 gives 1, Route.Home gives 2 and null gives
        // -1. Anything thrown is rethrown unchanged through pass.
        return (linked!!.get() as CallSite).target.invokeExact(value, restart) as Int
    } catch (thrown: Throwable) {
        throw BootstrapCell.pass(thrown)
    }
}

private fun switchHandle(): MethodHandle {
    var linked = BootstrapCell.cells.get(1)
    if (linked == null) try {
        // Slot 1 caches the handle to the static typeSwitch bootstrap. A reflective failure is
        // turned into a LinkageError by failure and cached like a direct LinkageError.
        linked = BootstrapCell.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", lookupType()), null)
    } catch (error: ReflectiveOperationException) { linked = BootstrapCell.keep(1, null, BootstrapCell.failure(error)) } catch (error: LinkageError) { linked = BootstrapCell.keep(1, null, error) }
    return linked!!.get() as MethodHandle
}

private fun lookupType(): MethodType {
    // This is the standard bootstrap shape of lookup, name, method type and an Object array of
    // labels, returning a CallSite.
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, Array<Any>::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
}

private fun routeIndexType(): MethodType {
    // Integer.TYPE is primitive int, so the call type is (Object, int) int. invokeExact needs
    // exactly this type.
    val parameters = arrayOf<Class<*>>(Any::class.java, Integer.TYPE)
    return MethodType.methodType(Integer.TYPE, parameters)
}

// Lazily linked value, or the linkage error to rethrow on every use.
private class BootstrapCell private constructor(private val value: Any?, private val error: LinkageError?) {
    /**
     * A cell holds either a value or an error. When it holds an error, every call throws that same
     * error instance.
     */
    fun get(): Any? {
        if (error != null) throw error
        return value
    }

    companion object {
        /**
         * Index 0 holds the routeIndex call site and index 1 holds the bootstrap handle. A slot
         * stays null until its first link attempt.
         */
        val cells = AtomicReferenceArray<BootstrapCell>(2)

        // The first stored cell wins; later callers get the same one.
        fun keep(cell: Int, value: Any?, error: LinkageError?): BootstrapCell {
            // If two threads link at once, both may build a cell, but compareAndSet installs only
            // the first, and each caller reads back the installed one.
            cells.compareAndSet(cell, null, BootstrapCell(value, error))
            return cells.get(cell)
        }

        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
            try {
                // The result must be a CallSite whose target type equals arguments[2]. Otherwise a
                // ClassCastException or WrongMethodTypeException is thrown here and wrapped below.
                val made = bootstrap.invokeWithArguments(*arguments)
                if (made !is CallSite) {
                    throw ClassCastException()
                }
                if (made.target.type() != arguments[2]) {
                    throw WrongMethodTypeException()
                }
                return made
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. Its result
                // then goes through an identity handle of the class at arguments[2], which
                // converts it to that type or fails with a wrapped exception.
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                    throw BootstrapMethodError()
                }
                return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun failure(thrown: ReflectiveOperationException): LinkageError {
            // A reflective exception whose cause is already a LinkageError yields that cause.
            // Otherwise it maps by type, with IncompatibleClassChangeError as the default.
            val cause = thrown.cause
            if (cause is LinkageError) {
                return cause
            }
            var error: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) {
                error = IllegalAccessError(thrown.message)
            }
            if (thrown is NoSuchMethodException) {
                error = NoSuchMethodError(thrown.message)
            }
            if (thrown is NoSuchFieldException) {
                error = NoSuchFieldError(thrown.message)
            }
            // The cause is the original's own cause, or the original itself. For example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
            // exception.
            error.initCause(thrown.cause ?: thrown)
            return error
        }

        fun pass(thrown: Throwable): RuntimeException {
            // This always throws. The RuntimeException return type lets callers write throw
            // pass(x), so any throwable, including checked ones, leaves unchanged and the return
            // is never reached.
            throw thrown
        }
    }
}
