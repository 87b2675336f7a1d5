package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.update.Updater

/** Checks for updates through [updater]. */
internal suspend fun checkUpdate(updater: Updater) {
    // Any failure from check is not caught here and reaches the caller.
    updater.check()
}
