/*
 * Tests the desktop updater pieces in turn. ReleaseManifest checks an Ed25519-signed release
 * against trusted raw public keys, and SemVer ranks versions. PackageDownload lands a package only
 * when its size and SHA-256 match, and Installer swaps an AppImage or upgrades a deb and then
 * relaunches. Updater ties them together: check sets an offer, a background download reaches
 * Ready, and install runs the installer unless RaceActivity reports a race. A MockEngine serves
 * the signed release, a PackageSource yields the bytes, and Fake records commands and answers them
 * from a queue; background work runs on the test scheduler until advanceUntilIdle.
 */
package app.caltetor.erg.desktop.update

import app.caltetor.proto.v1.erg.DesktopPackage
import app.caltetor.proto.v1.erg.DesktopRelease
import app.caltetor.proto.v1.erg.SignedDesktopRelease
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.HexFormat
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import okio.ByteString.Companion.toByteString
import org.junit.jupiter.api.io.TempDir

class UpdaterTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A fresh Ed25519 key pair per test instance; its public key is the only trusted one.
     */
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val trusted = listOf(rawKey(keys))
    private val image = "new image".toByteArray()

    /**
     * Keeps the last 32 bytes of the X.509 encoding, which for Ed25519 are the raw public key, and
     * Base64-encodes them.
     */
    private fun rawKey(pair: KeyPair) =
        Base64.getEncoder().encodeToString(pair.public.encoded.takeLast(32).toByteArray())

    /**
     * Signs exactly the given bytes and pairs them with the signature.
     */
    private fun sign(bytes: ByteArray, pair: KeyPair = keys) = SignedDesktopRelease(
        bytes.toByteString(),
        Signature.getInstance("Ed25519").apply { initSign(pair.private); update(bytes) }.sign().toByteString(),
    )

    /**
     * Builds a package entry whose size and lowercase SHA-256 hex match the given bytes.
     */
    private fun pkg(format: String, bytes: ByteArray) = DesktopPackage(
        format, "https://example.test/erg.$format", bytes.size.toLong(),
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
    )

    /**
     * Both packages carry the same image, and only English notes exist.
     */
    private fun release(version: String) =
        DesktopRelease(version, listOf(pkg("appimage", image), pkg("deb", image)), mapOf("en" to "Faster starts"))

    /**
     * Records the commands the installer runs and whether it relaunched, and queues the results
     * those commands return.
     */
    private class Fake {
        val commands = mutableListOf<List<String>>()
        var relaunched = false
        val results = ArrayDeque<CommandResult>()
    }

    /**
     * Each command is recorded and answered from the queue, or with exit 0 and empty output once
     * the queue is empty.
     */
    private fun installer(format: InstallFormat, path: Path, fake: Fake) =
        Installer(Installation(format, path), { fake.relaunched = true }, dir.resolve("updates")) { command, _ ->
            fake.commands += command
            fake.results.removeFirstOrNull() ?: CommandResult(0, "")
        }

    /** An updater for an AppImage at [appImage] whose release server answers [served]. */
    private fun TestScope.updater(
        served: () -> DesktopRelease,
        appImage: Path,
        fake: Fake,
        guard: InstallGuard,
        source: PackageSource = PackageSource { image.inputStream() },
    ) = Updater(
        releases = ReleaseClient(
            HttpClient(MockEngine { respond(sign(served().encode()).encode(), HttpStatusCode.OK) }),
            "http://127.0.0.1:18090/",
        ),
        keys = trusted,
        runningVersion = "1.1.0",
        installer = installer(InstallFormat.APPIMAGE, appImage, fake),
        guard = guard,
        scope = this,
        source = source,
        io = StandardTestDispatcher(testScheduler),
    )

    @Test
    fun `a newer signed release is offered, downloaded, checked and swapped in for the running AppImage`() = runTest {
        // The running AppImage starts with old content so the swap can be seen.
        val appImage = Files.writeString(dir.resolve("Erg.AppImage"), "old image")
        val fake = Fake()
        val updater = updater({ release("1.2.0") }, appImage, fake, RaceActivity())

        // The offer is read right after check without advancing, so check sets it before
        // returning; the download only finishes on advanceUntilIdle.
        updater.check()
        val offer = updater.offer.value!!
        assertEquals("1.2.0" to "appimage", offer.release.version to offer.pkg?.format)
        // No German notes exist, so the English ones are returned.
        assertEquals("Faster starts", offer.release.notesIn("de"))
        advanceUntilIdle()
        assertEquals(UpdateStatus.Ready, updater.status.value)

        updater.install()
        // The file at the running path now holds the new bytes.
        assertEquals("new image", Files.readString(appImage))
        // Exactly one command ran: the AppImage path alone.
        assertEquals(listOf(listOf(appImage.toString())), fake.commands)
        assertTrue(fake.relaunched)
    }

    @Test
    fun `a newer release offered while a package downloads gets its own download`() = runTest {
        val appImage = Files.writeString(dir.resolve("Erg.AppImage"), "old image")
        // The source changes this during the first download, so the server starts offering a newer
        // release.
        var version = "1.2.0"
        val fetched = mutableListOf<String>()
        lateinit var updater: Updater
        // runBlocking lets the blocking source call the suspending check in the middle of the
        // first download.
        updater = updater({ release(version) }, appImage, Fake(), RaceActivity(), {
            fetched += version
            // The check comes while this download is under way.
            if (version == "1.2.0") runBlocking { version = "1.3.0"; updater.check() }
            image.inputStream()
        })

        updater.check()
        advanceUntilIdle()
        // The later release replaces the offer, and its own download also completes.
        assertEquals("1.3.0", updater.offer.value?.release?.version)
        // Each release was fetched once, in the order offered.
        assertEquals(listOf("1.2.0", "1.3.0"), fetched)
        assertEquals(UpdateStatus.Ready, updater.status.value)
    }

    @Test
    fun `a running race holds the install and an equal version withdraws the offer`() = runTest {
        val appImage = Files.writeString(dir.resolve("Erg.AppImage"), "old image")
        val fake = Fake()
        // r1 is reported as racing, so the guard holds any install.
        val races = RaceActivity().apply { report("r1", "racing") }
        var version = "1.2.0"
        val updater = updater({ release(version) }, appImage, fake, races)

        updater.check()
        advanceUntilIdle()
        updater.install()
        // install ends in Failed with RACE_RUNNING and leaves the image untouched.
        assertEquals(UpdateStatus.Failed(UpdateProblem.RACE_RUNNING), updater.status.value)
        assertEquals("old image", Files.readString(appImage))
        // The installer asks the guard again, for a race that started after the updater asked.
        val held = assertFailsWith<UpdateException> {
            // Calls the installer directly, bypassing the updater's own guard check.
            installer(InstallFormat.APPIMAGE, appImage, fake)
                .install(release("1.2.0"), dir.resolve("updates/update.appimage"), races)
        }
        assertEquals(UpdateProblem.RACE_RUNNING, held.problem)
        assertFalse(fake.relaunched)

        // An equal version is not newer, so the next check drops the offer and returns to Idle.
        version = "1.1.0"
        updater.check()
        assertNull(updater.offer.value)
        assertEquals(UpdateStatus.Idle, updater.status.value)
    }

    @Test
    fun `a manifest opens only when a trusted key signed it and it decodes`() {
        val bytes = release("1.2.0").encode()
        // A release signed by a trusted key opens to its decoded contents.
        assertEquals("1.2.0", ReleaseManifest.open(sign(bytes), trusted).version)

        val forged = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // Alters the last byte so the signature no longer matches the bytes.
        val tampered = bytes.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
        // A signature from an untrusted key and altered bytes both fail as BAD_SIGNATURE.
        for (signed in listOf(sign(bytes, forged), sign(bytes).copy(release = tampered.toByteString()))) {
            assertEquals(
                UpdateProblem.BAD_SIGNATURE,
                assertFailsWith<UpdateException> { ReleaseManifest.open(signed, trusted) }.problem,
            )
        }
        // Correctly signed bytes that do not decode as a release fail as MALFORMED rather than
        // BAD_SIGNATURE.
        val garbage = sign(byteArrayOf(0x0a, 0x7f, 0x01))
        assertEquals(
            UpdateProblem.MALFORMED,
            assertFailsWith<UpdateException> { ReleaseManifest.open(garbage, trusted) }.problem,
        )
    }

    @Test
    fun `versions rank by semantic-version precedence`() {
        assertTrue(SemVer.isNewer("1.2.0", "1.1.9"))
        // Version parts compare as numbers, so 10 ranks above 9.
        assertTrue(SemVer.isNewer("1.10.0", "1.9.0"))
        assertFalse(SemVer.isNewer("1.1.0", "1.1.0"))
        // Build metadata is ignored, so these two rank as equal.
        assertFalse(SemVer.isNewer("1.1.0+build.7", "1.1.0"))
        // A pre-release ranks below its own release.
        assertFalse(SemVer.isNewer("1.2.0-rc.1", "1.2.0"))
        assertTrue(SemVer.isNewer("1.2.0", "1.2.0-rc.1"))
        // Numeric pre-release parts compare as numbers: rc.10 beats rc.9.
        assertTrue(SemVer.isNewer("1.2.0-rc.10", "1.2.0-rc.9"))
        // A string that is not a version is never newer.
        assertFalse(SemVer.isNewer("latest", "1.1.0"))
    }

    @Test
    fun `a download lands only when its size and hash match`() {
        val target = dir.resolve("updates/update.appimage")
        // Runs one fetch that must fail and returns its problem; the expected package always
        // describes the nine-byte image.
        fun fetch(bytes: ByteArray, to: Path = target, source: PackageSource = PackageSource { bytes.inputStream() }) =
            assertFailsWith<UpdateException> {
                PackageDownload.fetch(pkg("appimage", image), to, source) { _, _ -> }
            }.problem

        // Same length with one byte changed, so only the hash differs.
        assertEquals(UpdateProblem.HASH_MISMATCH, fetch("new imagE".toByteArray()))
        // Shorter and longer bodies both fail on size.
        assertEquals(UpdateProblem.SIZE_MISMATCH, fetch("new".toByteArray()))
        assertEquals(UpdateProblem.SIZE_MISMATCH, fetch("new image, and more".toByteArray()))
        // A source that throws IOException counts as a failed download.
        assertEquals(UpdateProblem.DOWNLOAD_FAILED, fetch(image, source = { throw IOException("reset") }))
        val blocked = Files.writeString(dir.resolve("file"), "")
        // A regular file sits where the target's folder should be, so the target is not writable.
        assertEquals(UpdateProblem.NOT_WRITABLE, fetch(image, to = blocked.resolve("update.appimage")))
        // Nothing lands and no partial file stays behind.
        assertEquals(0L, Files.list(target.parent).use { it.count() })

        val progress = mutableListOf<Long>()
        // A matching body lands at the target and returns its path.
        assertEquals(
            target,
            PackageDownload.fetch(pkg("appimage", image), target, { image.inputStream() }) { read, _ ->
                progress += read
            },
        )
        // The last progress report equals the full package size.
        assertEquals("new image" to image.size.toLong(), Files.readString(target) to progress.last())
    }

    @Test
    fun `a deb upgrade that is refused or leaves the old version fails, else the app restarts`() {
        // Queues the given command results, then installs a deb release through the launcher path.
        fun install(fake: Fake, vararg results: CommandResult) = fake.results.addAll(results).let {
            installer(InstallFormat.DEB, Path.of(Installation.DEB_LAUNCHER), fake)
                .install(release("1.2.0"), null, RaceActivity())
        }
        fun problem(vararg results: CommandResult) =
            assertFailsWith<UpdateException> { install(Fake(), *results) }.problem

        // Exit code 126 from the first command counts as cancelled.
        assertEquals(UpdateProblem.CANCELLED, problem(CommandResult(126, "")))
        // The first command succeeds, but the second reports the old version 1.1.0-1, so the
        // upgrade counts as not applied.
        assertEquals(UpdateProblem.NOT_UPGRADED, problem(CommandResult(0, ""), CommandResult(0, "1.1.0-1")))
        val done = Fake()
        install(done, CommandResult(0, ""), CommandResult(0, "1.2.0-1"))
        // After a good upgrade, the last command run is the launcher and the app relaunches.
        assertEquals(listOf(Installation.DEB_LAUNCHER), done.commands.last())
        assertTrue(done.relaunched)
    }
}
