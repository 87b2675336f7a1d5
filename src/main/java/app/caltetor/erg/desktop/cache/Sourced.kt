package app.caltetor.erg.desktop.cache

/**
 * A value stamped with where it came from: `savedAtMs` null for a live value, set
 * when it was rehydrated from the on-disk cache.
 */
public data class Sourced<out T>(
    val value: T,
    val savedAtMs: Long? = null,
) {
    /**
     * True only when savedAtMs is set, meaning the value was rehydrated from disk rather than
     * live.
     */
    val fromCache: Boolean get() = savedAtMs != null
}
