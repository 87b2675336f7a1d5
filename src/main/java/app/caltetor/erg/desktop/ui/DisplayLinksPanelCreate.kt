package app.caltetor.erg.desktop.ui

// Creates a display link through the panel state.
class DisplayLinksCreateAction(private val state: DisplayLinksState) {
    /**
     * Suspends until state.create() returns, so call it from a coroutine.
     */
    suspend fun invoke() { state.create() }
}
