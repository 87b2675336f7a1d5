/*
 * Checks that the secure store falls back to a file when the keyring cannot open, and that a later
 * store over the same directory with a working keyring moves the saved value into it and deletes
 * the file.
 */
package app.caltetor.erg.desktop

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class KeyringSecureStoreTest {
    /**
     * Stands in for the keyring, with its contents open for inspection.
     */
    private class MapBackend : CredentialBackend {
        val map = mutableMapOf<String, String>()
        override fun get(key: String) = map[key]
        override fun put(key: String, value: String) { map[key] = value }
        override fun remove(key: String) { map.remove(key) }
    }

    @Test
    fun `without a keyring the session goes to a file, which moves into the keyring once one opens`() = runBlocking {
        val dir = Files.createTempDirectory("store")
        // Opening the keyring throws, so values go to the file.
        val fallback = KeyringSecureStore(dir, openKeyring = { error("none") }, log = {})
        fallback.put("user_id", "u1")
        assertFalse(fallback.usesKeyring)
        assertTrue(Files.exists(dir.resolve(KeyringSecureStore.FILE_NAME)))

        val backend = MapBackend()
        val keyring = KeyringSecureStore(dir, openKeyring = { backend }, log = {})
        // Reading through the keyring-backed store finds the value left in the file and migrates
        // it.
        assertEquals("u1", keyring.get("user_id"))
        assertTrue(keyring.usesKeyring)
        assertEquals("u1", backend.map["user_id"])
        assertFalse(Files.exists(dir.resolve(KeyringSecureStore.FILE_NAME)))
    }
}
