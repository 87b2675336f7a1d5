package app.caltetor.erg.desktop.auth

/** The localized pages that the callback surface serves. */
internal data class CallbackPages(
    val lang: String,
    val signedIn: Page,
    val denied: Page,
    val failed: Page,
    val foreign: Page,
)
