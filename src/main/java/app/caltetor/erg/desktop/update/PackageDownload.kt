package app.caltetor.erg.desktop.update

import app.caltetor.proto.v1.erg.DesktopPackage
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat

/** Downloads a release package and checks it against the size and SHA-256 the signed release names. */
object PackageDownload {
    /**
     * Streams [pkg] from [source] into a temporary file beside [target], reporting bytes read and
     * the expected total to [progress], and moves it to [target] only once size and hash match.
     */
    fun fetch(pkg: DesktopPackage, target: Path, source: PackageSource, progress: (Long, Long) -> Unit): Path {
        val temp = try {
            Files.createDirectories(target.toAbsolutePath().parent)
            Files.createTempFile(target.toAbsolutePath().parent, target.fileName.toString(), ".part")
        } catch (e: IOException) {
            throw UpdateException(UpdateProblem.NOT_WRITABLE, target.toString(), e)
        }
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var read = 0L
            try {
                source.open(pkg.url).use { input ->
                    Files.newOutputStream(temp).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            read += n
                            // More bytes than promised: stop rather than fill the disk.
                            if (read > pkg.size) throw UpdateException(UpdateProblem.SIZE_MISMATCH, "over ${pkg.size}")
                            digest.update(buffer, 0, n)
                            output.write(buffer, 0, n)
                            progress(read, pkg.size)
                        }
                    }
                }
            } catch (e: IOException) {
                throw UpdateException(UpdateProblem.DOWNLOAD_FAILED, pkg.url, e)
            }
            if (read != pkg.size) throw UpdateException(UpdateProblem.SIZE_MISMATCH, "$read of ${pkg.size}")
            if (!HexFormat.of().formatHex(digest.digest()).equals(pkg.sha256.trim(), ignoreCase = true)) {
                throw UpdateException(UpdateProblem.HASH_MISMATCH)
            }
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: IOException) {
                throw UpdateException(UpdateProblem.NOT_WRITABLE, target.toString(), e)
            }
            return target
        } finally {
            runCatching { Files.deleteIfExists(temp) }
        }
    }
}
