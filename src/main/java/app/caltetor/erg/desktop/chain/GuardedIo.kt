/*
 * Delegates every Io call to the wrapped instance; only exchange translates errors, while the
 * timing calls pass straight through.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.Pm5Race
import app.caltetor.core.pm5.usb.Pm5UsbException

/** Wraps an Io so that USB failures surface as ChainGoneException. */
internal class GuardedIo(private val io: Pm5Race.Io) : Pm5Race.Io {
    override suspend fun exchange(frame: ByteArray): ByteArray? = try {
        io.exchange(frame)
    } catch (e: Pm5UsbException) {
        // Keeps the USB exception as the cause and reuses its message.
        throw ChainGoneException(e.message, e)
    }

    override suspend fun waitUntil(phoneMs: Long) = io.waitUntil(phoneMs)

    override fun nowMs(): Long = io.nowMs()
}
