package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.update.Updater

/** Installs an update through [updater] from the second update action. */
internal suspend fun installUpdateFromSecondAction(updater: Updater) {
    // Same as installUpdate; failures from install propagate to the caller.
    updater.install()
}
