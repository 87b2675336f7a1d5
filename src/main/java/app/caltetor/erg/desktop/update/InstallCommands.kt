package app.caltetor.erg.desktop.update

import java.nio.file.Path

/** Shell command lines, as data, for the swap methods — built and tested
 *  without ever running them. */
object InstallCommands {
    private const val PACKAGE = "caltetor-race"

    /** pkexec exit codes that mean authorization was refused. */
    val PKEXEC_REFUSED = setOf(126, 127)

    /** Refreshes only the app's own apt source list, then upgrades the
     *  package as root through pkexec. */
    fun debUpgrade(): List<String> = listOf(
        "pkexec",
        "/bin/sh",
        "-c",
        "apt-get update " +
            "-o Dir::Etc::sourcelist=sources.list.d/caltetor.list " +
            "-o Dir::Etc::sourceparts=- " +
            "-o APT::Get::List-Cleanup=0 && " +
            "DEBIAN_FRONTEND=noninteractive apt-get install -y --only-upgrade $PACKAGE",
    )

    /**
     * The escaped dollar passes a literal ${Version} format to dpkg-query, which prints only the
     * version with no trailing newline.
     */
    fun debInstalledVersion(): List<String> =
        listOf("dpkg-query", "-W", "-f=\${Version}", PACKAGE)

    /**
     * The path is made absolute so the command does not depend on the spawned process's working
     * directory.
     */
    fun msi(file: Path): List<String> =
        listOf("msiexec", "/i", file.toAbsolutePath().toString(), "/passive")

    fun dmg(file: Path): List<String> =
        listOf("hdiutil", "attach", "-autoopen", file.toAbsolutePath().toString())

    /** Command line that relaunches the installed copy. */
    fun restart(installation: Installation): List<String> =
        listOf(installation.path.toString())
}
