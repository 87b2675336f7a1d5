/*
 * Stores and reads per-lane result rows in the lane_result table through SQLDelight. Each row
 * holds a byte body, a state string and a saved_at number. save writes a row as 'pending'.
 * setState changes the state of one row matched by race, lane and saved_at. The two delete
 * statements clear either a race's pending rows or non-pending rows older than a cutoff. Every
 * write calls notifyQueries for lane_result, so a Query returned here that has listeners
 * registered through the driver is told to re-run.
 */
package app.caltetor.erg.desktop.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class LaneResultQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 4, in the order the SELECT in ForRaceQuery lists them. Each
   * !! throws if its column comes back null.
   */
  public fun <T : Any> forRace(race_id: String, mapper: (
    race_id: String,
    lane: Long,
    body: ByteArray,
    state: String,
    saved_at: Long,
  ) -> T): Query<T> = ForRaceQuery(race_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getBytes(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Maps each row straight into Lane_result through its constructor.
   */
  public fun forRace(race_id: String): Query<Lane_result> = forRace(race_id, ::Lane_result)

  /**
   * Uses the same column mapping as forRace, but PendingQuery keeps only rows whose state is
   * 'pending'.
   */
  public fun <T : Any> pending(race_id: String, mapper: (
    race_id: String,
    lane: Long,
    body: ByteArray,
    state: String,
    saved_at: Long,
  ) -> T): Query<T> = PendingQuery(race_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getBytes(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun pending(race_id: String): Query<Lane_result> = pending(race_id, ::Lane_result)

  /**
   * DISTINCT lists each race id once, sorted by race_id. An empty result means no row is pending.
   */
  public fun racesWithPending(): Query<String> = Query(-755892669, arrayOf("lane_result"), driver,
      "LaneResult.sq", "racesWithPending",
      "SELECT DISTINCT race_id FROM lane_result WHERE state = 'pending' ORDER BY race_id") {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * count(*) always yields one row, so the result is 0 rather than empty when nothing is pending.
   */
  public fun countPending(): Query<Long> = Query(279410940, arrayOf("lane_result"), driver,
      "LaneResult.sq", "countPending",
      "SELECT count(*) FROM lane_result WHERE state = 'pending'") { cursor ->
    cursor.getLong(0)!!
  }

  public fun save(
    race_id: String,
    lane: Long,
    body: ByteArray,
    saved_at: Long,
  ): QueryResult<Long> {
    // Because of OR REPLACE, a row that clashes on a unique key is replaced, so saving again sets
    // its state back to 'pending'.
    val result = driver.execute(2139069681,
        "INSERT OR REPLACE INTO lane_result (race_id, lane, body, state, saved_at) VALUES (?, ?, ?, 'pending', ?)",
        4) {
          // Bind indexes start at 0 and follow the order of the ? marks. State is fixed in the
          // SQL, so only four values are bound, matching the count of 4.
          bindString(0, race_id)
          bindLong(1, lane)
          bindBytes(2, body)
          bindLong(3, saved_at)
        }
    // Without this, listeners on forRace, pending, racesWithPending and countPending would not
    // re-run after the write.
    notifyQueries(2139069681) { emit ->
      emit("lane_result")
    }
    return result
  }

  public fun setState(
    state: String,
    race_id: String,
    lane: Long,
    saved_at: Long,
  ): QueryResult<Long> {
    // race_id, lane and saved_at must all match, so a call with a stale saved_at changes no row.
    // The bind order puts state first.
    val result = driver.execute(452822723,
        "UPDATE lane_result SET state = ? WHERE race_id = ? AND lane = ? AND saved_at = ?", 4) {
          bindString(0, state)
          bindString(1, race_id)
          bindLong(2, lane)
          bindLong(3, saved_at)
        }
    notifyQueries(452822723) { emit ->
      emit("lane_result")
    }
    return result
  }

  /**
   * Rows for that race in any other state are left untouched.
   */
  public fun removePending(race_id: String): QueryResult<Long> {
    val result = driver.execute(1182143359,
        "DELETE FROM lane_result WHERE race_id = ? AND state = 'pending'", 1) {
          bindString(0, race_id)
        }
    notifyQueries(1182143359) { emit ->
      emit("lane_result")
    }
    return result
  }

  /**
   * The comparison is strict, so a row saved exactly at saved_at is kept. Pending rows are never
   * removed here, whatever their age.
   */
  public fun removeSettledBefore(saved_at: Long): QueryResult<Long> {
    val result = driver.execute(-442580672,
        "DELETE FROM lane_result WHERE state != 'pending' AND saved_at < ?", 1) {
          bindLong(0, saved_at)
        }
    notifyQueries(-442580672) { emit ->
      emit("lane_result")
    }
    return result
  }

  /**
   * Registers listeners under the same lane_result name that every write emits, so each write
   * re-runs this query.
   */
  private inner class ForRaceQuery<out T : Any>(
    public val race_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("lane_result", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("lane_result", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1955872954,
    "SELECT lane_result.race_id, lane_result.lane, lane_result.body, lane_result.state, lane_result.saved_at FROM lane_result WHERE race_id = ? ORDER BY lane",
    mapper, 1) {
      // race_id is bound from the field each time the query runs, and rows come back ordered by
      // lane.
      bindString(0, race_id)
    }

    override fun toString(): String = "LaneResult.sq:forRace"
  }

  /**
   * Differs from ForRaceQuery only by the extra state = 'pending' filter in its SELECT.
   */
  private inner class PendingQuery<out T : Any>(
    public val race_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("lane_result", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("lane_result", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1960212061,
    "SELECT lane_result.race_id, lane_result.lane, lane_result.body, lane_result.state, lane_result.saved_at FROM lane_result WHERE race_id = ? AND state = 'pending' ORDER BY lane",
    mapper, 1) {
      bindString(0, race_id)
    }

    override fun toString(): String = "LaneResult.sq:pending"
  }
}
