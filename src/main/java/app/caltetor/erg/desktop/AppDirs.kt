package app.caltetor.erg.desktop

import java.nio.file.Path

/** Where this app keeps its per-user files. */
object AppDirs {
    private const val NAME = "caltetor-erg-race"

    /** The per-user data folder: the OS's usual place for application data. */
    fun dataDir(): Path {
        val home = Path.of(System.getProperty("user.home"))
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            os.startsWith("windows") ->
                System.getenv("APPDATA")?.let { Path.of(it) } ?: home.resolve("AppData").resolve("Roaming")
            os.startsWith("mac") -> home.resolve("Library").resolve("Application Support")
            else -> System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
                ?: home.resolve(".local").resolve("share")
        }.resolve(NAME)
    }
}
