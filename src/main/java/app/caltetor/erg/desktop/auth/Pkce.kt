package app.caltetor.erg.desktop.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.text.Charsets

/**
 * Proof Key for Code Exchange: a random verifier and its S256 challenge.
 */
class Pkce private constructor(
    val verifier: String,
    val challenge: String,
) {
    companion object {
        /**
         * Base64url without '=' padding, so the verifier and challenge contain only URL-safe
         * characters.
         */
        private val encoder = Base64.getUrlEncoder().withoutPadding()

        /**
         * Creates a fresh verifier and its S256 challenge from [random].
         */
        fun create(random: SecureRandom = SecureRandom()): Pkce {
            // 32 bytes -> 43 base64url characters.
            val verifier = randomToken(random)
            return Pkce(verifier, challengeOf(verifier))
        }

        /** `BASE64URL-NO-PAD(SHA256(ASCII(verifier)))`, the S256 method. */
        fun challengeOf(verifier: String): String {
            // The verifier is base64url text, so the ASCII encoding loses nothing.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.US_ASCII))
            // A 32-byte SHA-256 digest encodes to 43 characters.
            return encoder.encodeToString(digest)
        }

        /**
         * A url-safe opaque token carrying 32 bytes of entropy.
         */
        fun randomToken(random: SecureRandom = SecureRandom()): String =
            ByteArray(32).also(random::nextBytes).let(encoder::encodeToString)
    }
}
