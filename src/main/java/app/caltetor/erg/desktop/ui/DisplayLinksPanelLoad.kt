package app.caltetor.erg.desktop.ui

// Loads the display links through the panel state.
class DisplayLinksLoadAction(private val state: DisplayLinksState) {
    /**
     * Suspends until state.load() returns, so call it from a coroutine.
     */
    suspend fun invoke() { state.load() }
}
