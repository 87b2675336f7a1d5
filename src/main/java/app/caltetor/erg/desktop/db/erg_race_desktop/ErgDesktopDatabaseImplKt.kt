@file:JvmName("ErgDesktopDatabaseImplKt")

package app.caltetor.erg.desktop.db.erg_race_desktop

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.caltetor.erg.desktop.db.ErgDesktopDatabase
import kotlin.reflect.KClass

/**
 * Reaches the internal schema and constructor through ErgDesktopDatabase::class, so callers never
 * name ErgDesktopDatabaseImpl.
 */
public val KClass<ErgDesktopDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = ErgDesktopDatabaseImpl.Schema

public fun KClass<ErgDesktopDatabase>.newInstance(driver: SqlDriver): ErgDesktopDatabase =
    ErgDesktopDatabaseImpl(driver)
