package app.caltetor.erg.desktop.auth

/** The user-facing text for one callback page. */
data class Page(val title: String, val text: String)
