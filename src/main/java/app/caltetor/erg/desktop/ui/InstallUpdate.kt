package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.update.Updater

/** Installs an update through [updater]. */
internal suspend fun installUpdate(updater: Updater) {
    // Unlike sendAllCatching, any failure from install propagates to the caller.
    updater.install()
}
