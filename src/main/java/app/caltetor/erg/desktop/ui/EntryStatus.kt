package app.caltetor.erg.desktop.ui

/** The entry statuses the server sends in `Entry.status` that the entries list sorts by. */
object EntryStatus {
    const val RESERVE = "reserve"
    const val EXCLUDED = "excluded"
}
