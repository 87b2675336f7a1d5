package app.caltetor.erg.desktop.ui

import app.caltetor.core.auth.AuthSession

/** Sign out from a second place in the app. */
internal class LogoutSessionFromMenu(
    private val session: AuthSession,
) {
    /**
     * Makes the same single repository call as LogoutSession, so both places sign out identically.
     */
    suspend operator fun invoke() {
        session.repository.logout()
    }
}

/** Signs out from the shell's menu. */
internal suspend fun logOut(session: AuthSession) = LogoutSessionFromMenu(session)()
