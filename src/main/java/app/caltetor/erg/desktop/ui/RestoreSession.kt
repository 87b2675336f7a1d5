package app.caltetor.erg.desktop.ui

import app.caltetor.core.auth.AuthSession

/** Restore a stored session. */
internal class RestoreSession(
    private val session: AuthSession,
) {
    /**
     * Suspends until the repository restore returns; exceptions are not caught here and reach the
     * caller.
     */
    suspend operator fun invoke() {
        session.repository.restore()
    }
}

/** Restores the stored session when the app starts. */
internal suspend fun initSession(session: AuthSession) = RestoreSession(session)()
