package app.caltetor.erg.desktop.ui

/** Steps of the browser-based connect flow. */
sealed interface BrowserStep {
    data object Opening : BrowserStep

    /**
     * url is kept alongside opened, whether opened is true or false.
     */
    data class Waiting(
        val url: String,
        val opened: Boolean,
    ) : BrowserStep

    data object Exchanging : BrowserStep
}
