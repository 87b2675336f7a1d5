package app.caltetor.erg.desktop.update

import app.caltetor.proto.v1.erg.DesktopPackage
import app.caltetor.proto.v1.erg.DesktopRelease
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Installs a release the way this copy was installed: a deb through the pkexec apt upgrade, an
 * AppImage by replacing the running image, an msi through msiexec, a dmg by opening it for the user
 * to drag. [relaunch] ends this process once the new copy is on its way.
 *
 * [run] spawns a command line from [InstallCommands]; with `wait` false it only starts it.
 */
class Installer(
    val installation: Installation,
    private val relaunch: () -> Unit,
    private val updatesDir: Path,
    private val run: (command: List<String>, wait: Boolean) -> CommandResult = ::runCommand,
) {
    /** Whether a package is downloaded first; a deb upgrades from the app's own apt source. */
    val downloads: Boolean get() = installation.format != InstallFormat.DEB

    /** Where the downloaded package for [pkg] is kept until it is installed. */
    fun downloadTarget(pkg: DesktopPackage): Path = updatesDir.resolve("update.${pkg.format}")

    /**
     * Installs [release] from [file] (null when nothing [downloads]). Returns the step still left to
     * the user, or null; throws [UpdateException] when the install does not go through.
     */
    fun install(release: DesktopRelease, file: Path?, guard: InstallGuard): InstallOutcome? {
        // Asked again here: a race may have started while the package downloaded.
        if (guard.blocksInstall()) throw UpdateException(UpdateProblem.RACE_RUNNING)
        when (installation.format) {
            InstallFormat.DEB -> {
                val upgrade = run(InstallCommands.debUpgrade(), true)
                if (upgrade.exit in InstallCommands.PKEXEC_REFUSED) throw UpdateException(UpdateProblem.CANCELLED)
                if (upgrade.exit != 0) throw UpdateException(UpdateProblem.INSTALL_FAILED, upgrade.output)
                val installed = run(InstallCommands.debInstalledVersion(), true).output.trim()
                // dpkg may add a package revision ("1.2.0-1").
                if (installed != release.version && !installed.startsWith(release.version + "-")) {
                    throw UpdateException(UpdateProblem.NOT_UPGRADED, installed)
                }
                restart()
            }
            InstallFormat.APPIMAGE -> {
                try {
                    Files.move(requireNotNull(file), installation.path, StandardCopyOption.REPLACE_EXISTING)
                    installation.path.toFile().setExecutable(true)
                } catch (e: IOException) {
                    throw UpdateException(UpdateProblem.NOT_WRITABLE, installation.path.toString(), e)
                }
                restart()
            }
            InstallFormat.MSI -> {
                run(InstallCommands.msi(requireNotNull(file)), false)
                relaunch()
            }
            InstallFormat.DMG -> {
                val attach = run(InstallCommands.dmg(requireNotNull(file)), true)
                if (attach.exit != 0) throw UpdateException(UpdateProblem.INSTALL_FAILED, attach.output)
                return InstallOutcome.DRAG_TO_APPLICATIONS
            }
        }
        return null
    }

    private fun restart() {
        run(InstallCommands.restart(installation), false)
        relaunch()
    }
}

private fun runCommand(command: List<String>, wait: Boolean): CommandResult = try {
    val builder = ProcessBuilder(command).redirectErrorStream(true)
    if (!wait) builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
    val process = builder.start()
    if (wait) {
        val output = process.inputStream.bufferedReader().readText()
        CommandResult(process.waitFor(), output)
    } else {
        CommandResult(0, "")
    }
} catch (e: IOException) {
    throw UpdateException(UpdateProblem.INSTALL_FAILED, command.first(), e)
}
