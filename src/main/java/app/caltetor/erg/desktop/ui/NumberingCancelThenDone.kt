package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.chain.NumberingSession

/** Cancels the numbering session, then closes the dialog through [onDone]. */
internal class NumberingCancelThenDone(
    private val session: NumberingSession,
    private val onDone: () -> Unit,
) {
    suspend operator fun invoke() {
        // onDone runs only after cancel returns; a throwing cancel skips it.
        session.cancel()
        onDone()
    }
}
