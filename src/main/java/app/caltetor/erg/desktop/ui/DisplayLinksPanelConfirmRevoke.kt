package app.caltetor.erg.desktop.ui

// Confirms the pending revocation through the panel state.
class DisplayLinksConfirmRevokeAction(private val state: DisplayLinksState) {
    /**
     * Acts on whichever revocation the state currently holds as pending.
     */
    suspend fun invoke() { state.confirmRevoke() }
}
