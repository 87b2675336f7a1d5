package app.caltetor.erg.desktop.chain

import app.caltetor.erg.desktop.db.ErgDesktopDatabase
import app.caltetor.erg.desktop.db.Lane_result
import app.caltetor.proto.v1.erg.LaneResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lane results kept in the local database until the server has them: saved pending, then marked
 * sent or refused. Settled results are pruned after [KEEP_MS].
 */
class ResultStore(
    db: ErgDesktopDatabase,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    enum class State { PENDING, SENT, REFUSED }

    /** One saved lane result. */
    data class Stored(
        val raceId: String,
        val lane: Int,
        val result: LaneResult,
        val state: State,
        val savedAt: Long,
    )

    private val queries = db.laneResultQueries

    private val _pendingCount = MutableStateFlow(queries.countPending().executeAsOne())

    /** How many results wait to be sent. */
    val pendingCount: StateFlow<Long> = _pendingCount.asStateFlow()

    /** Saves [result] for [lane] as pending, over any earlier one. */
    fun save(raceId: String, lane: Int, result: LaneResult): Stored {
        val stored = Stored(raceId, lane, result, State.PENDING, nowMs())
        queries.save(raceId, lane.toLong(), result.encode(), stored.savedAt)
        count()
        return stored
    }

    /** The race's pending results, by lane. */
    fun pending(raceId: String): List<Stored> = queries.pending(raceId).executeAsList().map(::stored)

    fun racesWithPending(): List<String> = queries.racesWithPending().executeAsList()

    /** Drops the race's pending results; settled ones stay. */
    fun discardPending(raceId: String) {
        queries.removePending(raceId)
        count()
    }

    fun sent(stored: Stored) = settle(stored, State.SENT)

    fun refused(stored: Stored) = settle(stored, State.REFUSED)

    /** Removes settled results older than [KEEP_MS]. */
    fun prune() {
        queries.removeSettledBefore(nowMs() - KEEP_MS)
    }

    private fun settle(stored: Stored, state: State) {
        queries.setState(state.name.lowercase(), stored.raceId, stored.lane.toLong(), stored.savedAt)
        count()
    }

    private fun count() {
        _pendingCount.value = queries.countPending().executeAsOne()
    }

    private fun stored(row: Lane_result) =
        Stored(
            row.race_id,
            row.lane.toInt(),
            LaneResult.ADAPTER.decode(row.body),
            State.valueOf(row.state.uppercase()),
            row.saved_at,
        )

    companion object {
        const val KEEP_MS = 30L * 24 * 60 * 60 * 1000
    }
}
