package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import app.caltetor.erg.desktop.chain.NumberingSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** DisposableEffect result: a session that leaves composition before reaching Done
 *  gets cancelled; a Done session is left alone. */
internal class SessionDisposable(
    private val session: NumberingSession,
    private val scope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        // The phase is read at dispose time.
        if (session.view.value.phase != NumberingSession.Phase.Done) {
            // dispose cannot suspend, so cancel is launched on scope and needs scope still active.
            NumberingCanceller(session)
                .let { scope.launch { it() } }
        }
    }
}
