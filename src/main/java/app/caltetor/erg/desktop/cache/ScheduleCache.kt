package app.caltetor.erg.desktop.cache

import app.caltetor.erg.desktop.db.ErgDesktopDatabase
import app.caltetor.proto.v1.erg.EntryList
import app.caltetor.proto.v1.erg.Regatta
import app.caltetor.proto.v1.erg.RegattaList
import com.squareup.wire.ProtoAdapter

/**
 * The last copy of each schedule read, per account, kept as encoded protobuf in the `cached`
 * table, so the app can show it while the server is unreachable.
 */
class ScheduleCache(
    private val db: ErgDesktopDatabase,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    private val queries get() = db.cachedQueries

    fun putRegattas(account: String, list: RegattaList) = put(account, REGATTAS, list.encode())
    fun regattas(account: String): Cached<RegattaList>? = get(account, REGATTAS, RegattaList.ADAPTER)

    fun putRegatta(account: String, regatta: Regatta) = put(account, "regatta:${regatta.id}", regatta.encode())
    fun regatta(account: String, id: String): Cached<Regatta>? = get(account, "regatta:$id", Regatta.ADAPTER)

    fun putEntries(account: String, raceId: String, list: EntryList) = put(account, "entries:$raceId", list.encode())
    fun entries(account: String, raceId: String): Cached<EntryList>? =
        get(account, "entries:$raceId", EntryList.ADAPTER)

    /** Drops copies older than [maxAgeMs]. */
    fun prune(maxAgeMs: Long = MAX_AGE_MS) {
        queries.removeFetchedBefore(nowMs() - maxAgeMs)
    }

    /** Drops every copy of every account. */
    fun clear() {
        queries.removeAll()
    }

    private fun put(account: String, key: String, body: ByteArray) {
        queries.put(account, key, body, nowMs())
    }

    private fun <T : Any> get(account: String, key: String, adapter: ProtoAdapter<T>): Cached<T>? =
        queries.get(account, key).executeAsOneOrNull()?.let { Cached(adapter.decode(it.body), it.fetched_at) }

    private companion object {
        const val REGATTAS = "regattas"
        const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000
    }
}
