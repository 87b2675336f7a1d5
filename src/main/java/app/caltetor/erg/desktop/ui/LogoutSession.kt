package app.caltetor.erg.desktop.ui

import app.caltetor.core.auth.AuthSession

/** Sign out. */
internal class LogoutSession(
    private val session: AuthSession,
) {
    /**
     * Exceptions from the logout call are not caught here and reach the caller.
     */
    suspend operator fun invoke() {
        session.repository.logout()
    }
}

/** Signs out from the outdated screen. */
internal suspend fun signOut(session: AuthSession) = LogoutSession(session)()
