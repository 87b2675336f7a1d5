package app.caltetor.erg.desktop.update

/** Tells whether installing an update must be held back right now. */
interface InstallGuard {
    /**
     * Returning true holds the install back; returning false lets it proceed.
     */
    fun blocksInstall(): Boolean
}
