package app.caltetor.erg.desktop.update

import java.nio.file.Path
import java.nio.file.Paths

/** Detects how and where this copy is installed from the OS name, the
 *  launcher and JVM paths, and environment variables. Returns null when
 *  no known installation is recognized. */
data class Installation(val format: InstallFormat, val path: Path) {
    companion object {
        const val DEB_ROOT = "/opt/caltetor-race"
        const val DEB_LAUNCHER = "/opt/caltetor-race/bin/caltetor-race"

        fun detect(
            env: (String) -> String? = System::getenv,
            osName: String = System.getProperty("os.name").orEmpty(),
            appPath: String? = System.getProperty("jpackage.app-path"),
            javaHome: String? = System.getProperty("java.home"),
        ): Installation? {
            val os = osName.lowercase()
            // Paths that may lie inside the installed copy.
            val candidates = listOfNotNull(appPath, javaHome).filter { it.isNotBlank() }
            return when {
                os.startsWith("windows") -> {
                    val roots = listOfNotNull(env("ProgramW6432"), env("ProgramFiles"))
                        .filter { it.isNotBlank() }
                        .map { it.trimEnd('\\', '/').lowercase() + "\\" }
                    appPath?.takeIf { it.lowercase().endsWith(".exe") }?.let { launcher ->
                        if (roots.any { launcher.lowercase().startsWith(it) }) {
                            Installation(InstallFormat.MSI, Paths.get(launcher))
                        } else {
                            null
                        }
                    }
                }
                os.startsWith("mac") -> {
                    // Trim a path inside the bundle down to the .app bundle itself.
                    val inBundle = candidates.firstOrNull {
                        // Paths containing "/build/" are skipped so a bundle run from build output
                        // is not treated as installed.
                        it.contains(".app/Contents/") && !it.contains("/build/")
                    } ?: return null
                    Installation(
                        InstallFormat.DMG,
                        Paths.get(inBundle.substringBefore(".app/Contents/") + ".app"),
                    )
                }
                else -> {
                    // An AppImage runtime sets APPIMAGE to the image's path.
                    val appImage = env("APPIMAGE")?.takeIf { it.isNotBlank() }
                    when {
                        appImage != null -> Installation(InstallFormat.APPIMAGE, Paths.get(appImage))
                        // The trailing "/" keeps "/opt/caltetor-race-old" from matching. The result
                        // is always the fixed launcher path.
                        candidates.any { it.startsWith(DEB_ROOT + "/") } ->
                            Installation(InstallFormat.DEB, Paths.get(DEB_LAUNCHER))
                        else -> null
                    }
                }
            }
        }
    }
}
