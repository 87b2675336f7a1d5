package app.caltetor.erg.desktop.cache

/**
 * A read-through cache entry — the value and when it was fetched so callers can decide
 * whether it is fresh enough to show and whether to refresh.
 */
public class Cached<out T : Any>(
    public val value: T,
    /** Epoch millis at fetch time. */
    public val fetchedAtMs: Long,
) {
    /**
     * Clamped at zero, so a fetchedAtMs later than nowMs gives age 0 and never a negative age.
     */
    public fun ageMs(nowMs: Long): Long = (nowMs - fetchedAtMs).coerceAtLeast(0)
    public fun isStale(nowMs: Long, afterMs: Long = DEFAULT_STALE_AFTER_MS): Boolean =
        ageMs(nowMs) > afterMs

    internal companion object {
        /**
         * One hour: 60 × 60 × 1000 = 3,600,000 ms.
         */
        const val DEFAULT_STALE_AFTER_MS = 60L * 60L * 1000L
    }
}
