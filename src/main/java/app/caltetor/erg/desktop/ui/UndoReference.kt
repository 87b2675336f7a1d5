package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.chain.NumberingSession

/** Undo: forwards to the session's undo. */
internal class UndoReference(
    private val session: NumberingSession,
) : () -> Unit {
    /**
     * Not suspending, so it can serve directly as a () -> Unit callback.
     */
    override fun invoke() = session.undo()
}
