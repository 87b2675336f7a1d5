package app.caltetor.erg.desktop.cache

import app.caltetor.erg.desktop.api.Connectivity
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.proto.v1.erg.Entry
import app.caltetor.proto.v1.erg.EntryList
import app.caltetor.proto.v1.erg.Regatta
import app.caltetor.proto.v1.erg.RegattaList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Read-through layer over [RegattaApi]. For each read it tries the network first, refreshes the
 * cache on success, and on a *connectivity* failure degrades to the last cached copy rather than
 * throwing. Anything that is not a connectivity failure is rethrown unchanged.
 *
 * The cache is account-scoped: every entry is saved and loaded under the account id, and the cache
 * is bypassed while there is no account.
 */
class RegattaStore(
        val api: RegattaApi,
        private val cache: ScheduleCache?,
        /** The account the cache scopes to (null -> the cache is bypassed). */
        private val account: suspend () -> String?,
        private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /** All regattas — live when reachable, else the cached list. */
    suspend fun regattas(): Sourced<RegattaList> = read(
            fetch = { api.regattas() },
            save = { cache, id, value -> cache.putRegattas(id, value) },
            load = { cache, id -> cache.regattas(id) },
    )

    /** One regatta — live when reachable, else that regatta's cached copy. */
    suspend fun regatta(id: String): Sourced<Regatta> = read(
            fetch = { api.regatta(id) },
            save = { cache, account, value -> cache.putRegatta(account, value) },
            load = { cache, account -> cache.regatta(account, id) },
    )

    /** A race's entries — live when reachable, else the cached list. */
    suspend fun entries(raceId: String): Sourced<List<Entry>> {
        val sourced = read(
                fetch = { api.entries(raceId) },
                save = { cache, account, value -> cache.putEntries(account, raceId, value) },
                load = { cache, account -> cache.entries(account, raceId) },
        )
        // Unwrap the list for the caller, carrying the cached capture time through a degraded read.
        return Sourced(sourced.value.entries, sourced.savedAtMs)
    }

    /**
     * Best-effort warm: reads the regattas once so the cache is refilled when online. Any failure is
     * swallowed; only cancellation propagates.
     */
    suspend fun probe() {
        try {
            // A connectivity failure with a cache returns the cached copy here without throwing.
            regattas()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // The warm is best-effort: the caller has nothing useful to do with a failure.
        }
    }

    /** Prunes the cache with its default cutoff. A no-op without a cache wired. */
    suspend fun prune() {
        val cache = cache ?: return
        // Cache errors are dropped, so pruning never fails the caller.
        withContext(io) { runCatching { cache.prune() } }
    }

    /** Clears the cache ([ScheduleCache.clear]). A no-op without a cache wired. */
    suspend fun clear() {
        val cache = cache ?: return
        // Cache errors are dropped, so clearing never fails the caller.
        withContext(io) { runCatching { cache.clear() } }
    }

    /**
     * Network first, cache on a connectivity failure. [fetch] hits the live API; [save] refills the
     * cache on success; [load] reads the cached copy. The account is resolved once per call; with no
     * cache wired, no account, or a non-connectivity failure, the exception propagates untouched.
     */
    private suspend fun <T : Any> read(
            fetch: suspend () -> T,
            save: (ScheduleCache, String, T) -> Unit,
            load: (ScheduleCache, String) -> Cached<T>?,
    ): Sourced<T> {
        // Resolved once before the fetch, so save and load use the same account even if it changes
        // mid-call.
        val accountId = account()
        val cache = cache
        try {
            val value = fetch()
            // A failed cache write must not fail a read the network already answered.
            if (cache != null && accountId != null) withContext(io) { runCatching { save(cache, accountId, value) } }
            return Sourced(value)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // Only a connectivity failure with both a cache and an account degrades; every other
            // case surfaces the error unchanged.
            if (cache == null || accountId == null || !Connectivity.isNetworkFailure(error)) throw error
            // A cache miss or a failing cache read rethrows the original network error, not the
            // cache's own exception.
            val cached = withContext(io) { runCatching { load(cache, accountId) }.getOrNull() } ?: throw error
            // The cached capture time marks the value as degraded, unlike the live result above.
            return Sourced(cached.value, cached.fetchedAtMs)
        }
    }
}
