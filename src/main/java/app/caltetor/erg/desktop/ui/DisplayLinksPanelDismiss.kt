package app.caltetor.erg.desktop.ui

// Dismisses the newly created link.
class DisplayLinksDismissAction(private val state: DisplayLinksState) {
    /**
     * Unlike the other actions, this runs without suspending.
     */
    operator fun invoke(): Unit = state.dismissCreated()
}
