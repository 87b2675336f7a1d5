package app.caltetor.erg.desktop.cache

import app.caltetor.core.db.JvmDriverFactory
import app.caltetor.erg.desktop.db.ErgDesktopDatabase
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

/**
 * Provides the [ErgDesktopDatabase] instance. The erg DB is a machine-local cache
 * that lives at `<dir>/erg.db`.
 */
object DesktopDatabase {
    const val FILE = "erg.db"

    /** Opens (creating/migrating) the database in [dir] and returns the handle. */
    fun open(dir: Path): ErgDesktopDatabase {
        // The directory must exist before the driver opens the file in it. This does nothing if
        // the directory is already there.
        Files.createDirectories(dir)
        val dbFile = dir.resolve(FILE).toAbsolutePath()
        // The factory gets the absolute directory and the driver gets the bare FILE name, so both
        // resolve to the same dbFile.
        val factory = JvmDriverFactory(dir.toAbsolutePath().toString())
        val driver = factory.createDriver(ErgDesktopDatabase.Schema, FILE)
        // Restrict the database file to its owner; best-effort on non-POSIX file systems.
        runCatching { Files.setPosixFilePermissions(dbFile, PosixFilePermissions.fromString("rw-------")) }
        return ErgDesktopDatabase(driver)
    }
}
