/*
 * Defines the SQLDelight database for the desktop app: a driver-backed implementation exposing two
 * query objects, and a version-2 schema with the cached and lane_result tables. New databases go
 * through create, which builds both tables at once. Older ones go through migrate, which steps
 * through versions and runs caller callbacks between the steps.
 */
package app.caltetor.erg.desktop.db.erg_race_desktop

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.caltetor.erg.desktop.db.CachedQueries
import app.caltetor.erg.desktop.db.ErgDesktopDatabase
import app.caltetor.erg.desktop.db.LaneResultQueries
import kotlin.reflect.KClass

public val KClass<ErgDesktopDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = ErgDesktopDatabaseImpl.Schema

public fun KClass<ErgDesktopDatabase>.newInstance(driver: SqlDriver): ErgDesktopDatabase =
    ErgDesktopDatabaseImpl(driver)

internal class ErgDesktopDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), ErgDesktopDatabase {
  public override val cachedQueries: CachedQueries = CachedQueries(driver)

  public override val laneResultQueries: LaneResultQueries = LaneResultQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    public override val version: Long
      get() = 2

    // Builds the full version-2 layout in one pass. The composite primary keys allow one cached
    // row per account and key, and one lane_result row per race and lane.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE cached (
          |    account TEXT NOT NULL,
          |    key TEXT NOT NULL,
          |    body BLOB NOT NULL,
          |    fetched_at INTEGER NOT NULL,
          |    PRIMARY KEY (account, key)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE lane_result (
          |    race_id TEXT NOT NULL,
          |    lane INTEGER NOT NULL,
          |    body BLOB NOT NULL,
          |    state TEXT NOT NULL,
          |    saved_at INTEGER NOT NULL,
          |    PRIMARY KEY (race_id, lane)
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ) {
      // Version 1 had no lane_result table, so only a step from 1 or below to above 1 adds it; a
      // step from 2 to 2 adds nothing.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
            |CREATE TABLE lane_result (
            |    race_id TEXT NOT NULL,
            |    lane INTEGER NOT NULL,
            |    body BLOB NOT NULL,
            |    state TEXT NOT NULL,
            |    saved_at INTEGER NOT NULL,
            |    PRIMARY KEY (race_id, lane)
            |)
            """.trimMargin(), 0)
      }
    }

    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Callbacks with afterVersion in [oldVersion, newVersion) run in ascending order, each after
      // the schema is migrated just past its version. For example, with old 1, new 2 and a
      // callback at 1, lane_result is created, the block runs, and lastVersion becomes 2.
      callbacks.filter { it.afterVersion >= oldVersion && it.afterVersion < newVersion }.sortedWith(
              Comparator { a, b -> a.afterVersion.compareTo(b.afterVersion)
      }).forEach { callback ->
        migrateInternal(
              driver = driver,
              oldVersion = lastVersion,
              newVersion = callback.afterVersion + 1,
            )
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Covers the steps after the last callback, or the whole range when no callback applied.
      if (lastVersion < newVersion) {
        migrateInternal(
              driver = driver,
              oldVersion = lastVersion,
              newVersion = newVersion,
            )
      }
      return QueryResult.Unit
    }
  }
}
