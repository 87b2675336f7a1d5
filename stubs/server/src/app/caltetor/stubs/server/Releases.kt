// STAND-IN for the release server: a signed release manifest from the start options and its package
// files from a folder, signed with the stand-in's own key pair (stubs/server/release-key.*), which
// only a build made with `-Drelease.keys=<release-key.pub>` trusts.
package app.caltetor.stubs.server

import app.caltetor.proto.v1.erg.DesktopPackage
import app.caltetor.proto.v1.erg.DesktopRelease
import app.caltetor.proto.v1.erg.SignedDesktopRelease
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.HexFormat
import okio.ByteString.Companion.toByteString

private const val PACKAGES = "/apps/erg-desktop/packages"

/**
 * `GET /apps/erg-desktop/release`: version `--release-version` (default 1.1.0), English notes
 * `--release-notes`, and one package per `caltetor-race.<format>` file in `--release-dir` (default
 * stubs/server/packages), each served under `/apps/erg-desktop/packages/`. The signature is Ed25519
 * over the encoded DesktopRelease bytes.
 */
fun Route.releaseRoutes(options: Options) {
    val dir = Path.of(options["--release-dir"] ?: "stubs/server/packages").toAbsolutePath().normalize()
    val pkcs8 = Base64.getDecoder().decode(Files.readString(Path.of("stubs/server/release-key.pk8")).trim())
    val key = KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
    get("/apps/erg-desktop/release") {
        val packages = listOf("deb", "appimage", "msi", "dmg").mapNotNull { format ->
            val file = dir.resolve("caltetor-race.$format").takeIf(Files::isRegularFile) ?: return@mapNotNull null
            val bytes = Files.readAllBytes(file)
            val sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
            DesktopPackage(
                format,
                "http://127.0.0.1:${options.port}$PACKAGES/${file.fileName}",
                bytes.size.toLong(),
                sha256,
            )
        }
        val notes = options["--release-notes"]?.let { mapOf("en" to it) }.orEmpty()
        val release = DesktopRelease(options["--release-version"] ?: "1.1.0", packages, notes).encode()
        val signature = Signature.getInstance("Ed25519").apply { initSign(key); update(release) }.sign()
        call.respondProto(SignedDesktopRelease(release.toByteString(), signature.toByteString()))
    }
    get("$PACKAGES/{name}") {
        val file = dir.resolve(call.parameters["name"].orEmpty()).normalize()
        if (file.parent == dir && Files.isRegularFile(file)) {
            call.respondBytes(Files.readAllBytes(file), ContentType.Application.OctetStream)
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }
}
