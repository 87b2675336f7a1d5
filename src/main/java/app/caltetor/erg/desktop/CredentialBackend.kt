package app.caltetor.erg.desktop

import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException

/** One entry per key in an OS credential store. */
interface CredentialBackend {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}

/** The OS credential store through java-keyring, under this app's service name. */
class JavaKeyringBackend private constructor(private val keyring: Keyring) : CredentialBackend {
    override fun get(key: String): String? =
        try {
            keyring.getPassword(SERVICE, key)
        } catch (e: PasswordAccessException) {
            null
        }

    override fun put(key: String, value: String) = keyring.setPassword(SERVICE, key, value)

    override fun remove(key: String) = keyring.deletePassword(SERVICE, key)

    companion object {
        private const val SERVICE = "caltetor-erg-race"

        /** Opens the platform's store; throws when there is none. */
        fun open(): CredentialBackend = JavaKeyringBackend(Keyring.create())
    }
}
