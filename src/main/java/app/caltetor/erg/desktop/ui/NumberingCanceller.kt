/*
 * Suspending callable that SessionDisposable launches to cancel a session leaving composition
 * before Done.
 */
package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.chain.NumberingSession

/** Cancels the numbering session. */
internal class NumberingCanceller(
    private val session: NumberingSession,
) {
    suspend operator fun invoke() = session.cancel()
}
