/*
 * Declares the database entry point, which exposes the cached and lane_result query groups and
 * runs transactions. The companion's Schema and invoke delegate to extension functions on
 * ErgDesktopDatabase::class, so a database is built from just a SqlDriver, and allTableNames
 * returns both table names as fixed strings.
 */
package app.caltetor.erg.desktop.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.caltetor.erg.desktop.db.erg_race_desktop.schema
import app.caltetor.erg.desktop.db.erg_race_desktop.newInstance

public interface ErgDesktopDatabase : Transacter {
  public val cachedQueries: CachedQueries

  public val laneResultQueries: LaneResultQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = ErgDesktopDatabase::class.schema

    public operator fun invoke(driver: SqlDriver): ErgDesktopDatabase =
        ErgDesktopDatabase::class.newInstance(driver)

    public fun allTableNames(): List<String> = listOf("cached", "lane_result")
  }
}
