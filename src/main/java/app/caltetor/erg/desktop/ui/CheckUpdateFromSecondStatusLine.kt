package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.update.Updater

/** Checks for updates through [updater] from the second status line action. */
internal suspend fun checkUpdateFromSecondStatusLine(updater: Updater) {
    // Same as checkUpdate; failures from check propagate to the caller uncaught.
    updater.check()
}
