package app.caltetor.erg.desktop.projector

import androidx.compose.runtime.DisposableEffectResult
import app.caltetor.core.racecontrol.ErgRaceControl

/** Stops the race control, if any, when the projector leaves composition. */
internal class ProjectorDispose(private val control: ErgRaceControl?) :
    DisposableEffectResult {
    /**
     * With no race control there is nothing to stop.
     */
    override fun dispose() { control?.stop() }
}
