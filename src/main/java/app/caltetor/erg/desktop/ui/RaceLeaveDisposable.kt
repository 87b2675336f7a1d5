package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

import app.caltetor.erg.desktop.update.RaceActivity

/** Leaves the race of a [Route.RaceControl] route when the effect is disposed. */
internal class RaceLeaveDisposable(
    private val raceActivity: RaceActivity,
    private val route: Route,
) : DisposableEffectResult {
    override fun dispose() {
        // The cast throws ClassCastException unless route is a Route.RaceControl, so callers must
        // pass one.
        raceActivity.leave((route as Route.RaceControl).race.id)
    }
}
