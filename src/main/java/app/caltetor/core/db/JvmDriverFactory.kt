package app.caltetor.core.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.nio.file.Path
import java.util.Properties

/** Opens SQLite databases kept as files in [dir], created or migrated to their schema's version. */
class JvmDriverFactory(private val dir: String) {
    fun createDriver(schema: SqlSchema<QueryResult.Value<Unit>>, name: String): SqlDriver =
        JdbcSqliteDriver("jdbc:sqlite:${Path.of(dir, name)}", Properties(), schema)
}
