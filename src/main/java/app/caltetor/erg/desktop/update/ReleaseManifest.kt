package app.caltetor.erg.desktop.update

import app.caltetor.proto.v1.erg.DesktopRelease
import app.caltetor.proto.v1.erg.SignedDesktopRelease

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verify a signed release manifest against this install's trusted keys.
 *
 * Each key is the raw 32-byte Ed25519 public key in Base64; a signature that
 * verifies against any one of them is accepted.
 *
 * [verifies] is the only primitive that touches a signature; everything else
 * is decoding around it.
 */
object ReleaseManifest {
    /** SubjectPublicKeyInfo DER prefix for an Ed25519 key; followed by the raw key. */
    private val ED25519_SPKI_PREFIX = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00,
    )

    private const val SIGNATURE_BYTES = 64

    /**
     * Open a signed release against the trusted keys, or say precisely why not.
     *
     * A bad signature is [UpdateProblem.BAD_SIGNATURE]; signed bytes that do not
     * decode as a release are [UpdateProblem.MALFORMED].
     */
    fun open(signed: SignedDesktopRelease, keys: List<String>): DesktopRelease {
        val message = signed.release.toByteArray()
        // Checked before decoding, so a forged release is reported as BAD_SIGNATURE even if it
        // would not decode.
        if (!verifies(message, signed.signature.toByteArray(), keys)) {
            throw UpdateException(UpdateProblem.BAD_SIGNATURE)
        }
        return try {
            DesktopRelease.ADAPTER.decode(message)
        } catch (e: Exception) {
            throw UpdateException(UpdateProblem.MALFORMED, cause = e)
        }
    }

    /** Verify [message] against any of [keys]. */
    fun verifies(message: ByteArray, signature: ByteArray, keys: List<String>): Boolean {
        // Ed25519 signatures are always 64 bytes; other lengths fail without trying any key.
        if (signature.size != SIGNATURE_BYTES) return false
        return keys.any { keyB64 ->
            val pub = publicKey(keyB64) ?: return@any false
            try {
                // A fresh instance per key, since a Signature keeps state between calls.
                Signature.getInstance("Ed25519").apply {
                    initVerify(pub)
                    update(message)
                }.verify(signature)
            } catch (e: Exception) {
                false
            }
        }
    }

    private fun publicKey(base64: String): PublicKey? {
        // Surrounding whitespace in a configured key is ignored; invalid Base64 yields null.
        val raw = runCatching { Base64.getDecoder().decode(base64.trim()) }.getOrNull()
            ?: return null
        if (raw.size != 32) return null
        return runCatching {
            // The 12-byte prefix plus the 32-byte key gives the 44-byte DER that
            // X509EncodedKeySpec expects.
            val der = ED25519_SPKI_PREFIX + raw
            KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(der))
        }.getOrNull()
    }
}
