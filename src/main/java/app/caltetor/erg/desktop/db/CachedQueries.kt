/*
 * Reads and writes the cached table through a SqlDriver, with rows addressed by account and key.
 * Each write method runs one SQL statement and then notifies listeners of the "cached" table. Any
 * live GetQuery registers its listeners under that same table name, so it learns to re-execute
 * after a write. Reads are lazy: get only builds a Query, and the SELECT runs when the caller
 * executes it, binding the account and key captured at construction.
 */
package app.caltetor.erg.desktop.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CachedQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps the selected columns in SELECT order, with body at index 0 and fetched_at at 1. A NULL in
   * either column throws at the !! assertion instead of reaching the mapper.
   */
  public fun <T : Any> get(
    account: String,
    `key`: String,
    mapper: (body: ByteArray, fetched_at: Long) -> T,
  ): Query<T> = GetQuery(account, key) { cursor ->
    mapper(
      cursor.getBytes(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun get(account: String, `key`: String): Query<Get> = get(account, key) { body, fetched_at
      ->
    Get(
      body,
      fetched_at
    )
  }

  public fun put(
    account: String,
    `key`: String,
    body: ByteArray,
    fetched_at: Long,
  ): QueryResult<Long> {
    // With OR REPLACE, a uniqueness conflict replaces the existing row instead of failing the
    // insert, so put works both as insert and as update.
    val result = driver.execute(927177858,
        """INSERT OR REPLACE INTO cached (account, key, body, fetched_at) VALUES (?, ?, ?, ?)""",
        4) {
          // Bind indices are zero-based and follow the placeholder order in the statement; the
          // driver is told there are 4 parameters.
          bindString(0, account)
          bindString(1, key)
          bindBytes(2, body)
          bindLong(3, fetched_at)
        }
    // Runs after the statement, so listeners re-query data that already includes the write.
    notifyQueries(927177858) { emit ->
      emit("cached")
    }
    return result
  }

  public fun remove(account: String, `key`: String): QueryResult<Long> {
    val result = driver.execute(663270961, """DELETE FROM cached WHERE account = ? AND key = ?""", 2) {
          bindString(0, account)
          bindString(1, key)
        }
    notifyQueries(663270961) { emit ->
      emit("cached")
    }
    return result
  }

  public fun removeFetchedBefore(fetched_at: Long): QueryResult<Long> {
    // The comparison is strict: with a cutoff of 1000, a row fetched at 999 is deleted and one
    // fetched at 1000 is kept.
    val result = driver.execute(-953777401, """DELETE FROM cached WHERE fetched_at < ?""", 1) {
          bindLong(0, fetched_at)
        }
    notifyQueries(-953777401) { emit ->
      emit("cached")
    }
    return result
  }

  public fun removeAll(): QueryResult<Long> {
    // No placeholders, so the parameter count is 0 and no binder is passed.
    val result = driver.execute(-1639263824, """DELETE FROM cached""", 0)
    notifyQueries(-1639263824) { emit ->
      emit("cached")
    }
    return result
  }

  private inner class GetQuery<out T : Any>(
    public val account: String,
    public val `key`: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the same "cached" name that every write method emits, which ties this
     * query's refresh to those writes.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("cached", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(927168713,
        """SELECT body, fetched_at FROM cached WHERE account = ? AND key = ?""", mapper, 2) {
      bindString(0, account)
      bindString(1, key)
    }

    override fun toString(): String = "Cached.sq:get"
  }
}
