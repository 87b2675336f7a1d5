package app.caltetor.erg.desktop

import app.caltetor.core.auth.SecureStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.StringWriter
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties
import java.util.UUID
import kotlin.io.path.bufferedReader
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.setPosixFilePermissions

/**
 * Keeps the session in the OS credential store. When no credential store can be opened, or it fails
 * later, the session goes to a properties file in the app's data directory instead.
 *
 * A session file left from an earlier launch is moved into the credential store once one is
 * available.
 *
 * Every store is touched under one lock, so two calls cannot race a read against a delete.
 */
class KeyringSecureStore(
    private val dataDir: Path = AppDirs.dataDir(),
    private val openKeyring: () -> CredentialBackend = { JavaKeyringBackend.open() },
    private val log: (String) -> Unit = { System.err.println("caltetor · race: $it") },
) : SecureStore {

    private val mutex = Mutex()

    private var keyring: IndexedKeyring? = null
    private var chosen = false

    /** The fallback store, and the source of any session moved into the keyring. */
    private val file = SessionFile(dataDir)

    /** Whether sessions persist in the OS credential store. */
    @Volatile
    var usesKeyring: Boolean = false
        private set

    override suspend fun get(key: String): String? = op { it[key] }

    override suspend fun put(key: String, value: String) = op { it[key] = value }

    override suspend fun remove(key: String) = op { it.remove(key) }

    /** Removes every key except those in [keep]. */
    suspend fun clear(keep: Set<String>) = op { store ->
        store.keys().filterNot(keep::contains).forEach(store::remove)
    }

    private suspend fun <T> op(block: (KeyValues) -> T): T = mutex.withLock {
        withContext(Dispatchers.IO) {
            choose()
            val keyring = keyring
            if (keyring != null) {
                try {
                    return@withContext block(keyring)
                } catch (e: Exception) {
                    // After a failure the keyring is dropped and every later call uses the file.
                    log("the credential store failed (${e.message}); keeping the session in a file from now on")
                    this@KeyringSecureStore.keyring = null
                    usesKeyring = false
                }
            }
            block(file)
        }
    }

    private fun choose() {
        if (chosen) return
        chosen = true

        // The probe makes a backend that opens but cannot store an entry fail here rather than on
        // first use.
        keyring = try {
            IndexedKeyring(openKeyring()).also { it.probe() }
        } catch (e: Throwable) {
            // A fatal error still has to stop the process.
            if (e is VirtualMachineError) throw e
            log("no credential store (${e.message ?: e::class.simpleName}); keeping the session in ${file.path}")
            null
        }
        usesKeyring = keyring != null

        // A session left in the file is copied into the keyring, then the file is deleted.
        val keyring = keyring
        if (keyring != null && file.exists()) {
            file.keys().forEach { key -> file[key]?.let { keyring[key] = it } }
            file.delete()
        }
    }

    /** The key-value storage a session is kept in. */
    private interface KeyValues {
        operator fun get(key: String): String?
        operator fun set(key: String, value: String)
        fun remove(key: String)
        fun keys(): List<String>
    }

    /**
     * The credential backend, with the stored keys listed newline-joined under [INDEX] so that
     * [keys] can be answered.
     */
    private class IndexedKeyring(private val backend: CredentialBackend) : KeyValues {

        /** Writes, reads back and removes a throwaway entry; throws if it does not read back. */
        fun probe() {
            val value = UUID.randomUUID().toString()
            backend.put(PROBE, value)
            check(backend.get(PROBE) == value) { "the test entry did not read back" }
            backend.remove(PROBE)
        }

        override fun get(key: String): String? = backend.get(key)

        override fun set(key: String, value: String) {
            backend.put(key, value)
            keys().let { if (key !in it) writeIndex(it + key) }
        }

        override fun remove(key: String) {
            backend.remove(key)
            keys().let { if (key in it) writeIndex(it - key) }
        }

        /** The keys listed in the index; empty when there is no index. */
        override fun keys(): List<String> =
            backend.get(INDEX)?.split('\n')?.filter(String::isNotEmpty) ?: emptyList()

        private fun writeIndex(keys: List<String>) {
            if (keys.isEmpty()) backend.remove(INDEX) else backend.put(INDEX, keys.joinToString("\n"))
        }
    }

    /**
     * A properties file, replaced through a temporary file on every write and kept readable only by
     * its owner where the file system supports POSIX permissions.
     */
    private class SessionFile(private val dir: Path) : KeyValues {

        val path = dir.resolve(FILE_NAME)

        fun exists(): Boolean = Files.exists(path)

        fun delete() {
            Files.deleteIfExists(path)
        }

        override fun get(key: String): String? =
            load().getProperty(key)

        override fun set(key: String, value: String) {
            load().also { it.setProperty(key, value) }.also(::save)
        }

        override fun remove(key: String) {
            val properties = load()
            if (properties.remove(key) != null) save(properties)
        }

        override fun keys(): List<String> =
            load().stringPropertyNames().toList()

        private fun load(): Properties =
            Properties().also { if (path.exists()) path.bufferedReader().use(it::load) }

        private fun save(properties: Properties) {
            dir.createDirectories()
            val posix = posix()
            if (posix) dir.setPosixFilePermissions(OWNER_ONLY_DIR)

            val body = StringWriter()
                .also { properties.store(it, "caltetor · race session: do not edit or share") }
                .toString()
            // The temporary file is created with owner-only permissions already on it.
            val temp = if (posix) {
                Files.createTempFile(dir, "session", ".tmp", PosixFilePermissions.asFileAttribute(OWNER_ONLY_FILE))
            } else {
                Files.createTempFile(dir, "session", ".tmp")
            }
            try {
                Files.writeString(temp, body)
                try {
                    Files.move(
                        temp,
                        path,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } catch (e: AtomicMoveNotSupportedException) {
                    Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING)
                }
                if (posix) path.setPosixFilePermissions(OWNER_ONLY_FILE)
            } finally {
                Files.deleteIfExists(temp)
            }
        }

        private fun posix(): Boolean =
            FileSystems.getDefault().supportedFileAttributeViews().contains("posix")
    }

    companion object {
        const val FILE_NAME = "session.properties"

        private const val INDEX = "keys"

        private const val PROBE = "probe"
        private val OWNER_ONLY_FILE = PosixFilePermissions.fromString("rw-------")
        private val OWNER_ONLY_DIR = PosixFilePermissions.fromString("rwx------")
    }
}
