package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.cache.RegattaStore

/** Clears the cache, then runs [onSignOut]. */
internal suspend fun clearAndSignOut(store: RegattaStore, onSignOut: () -> Unit) {
    // Clearing runs first; if it throws, onSignOut is never called.
    store.clear()
    onSignOut()
}
