package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.Pm5Race
import app.caltetor.core.pm5.usb.Pm5Usb
import app.caltetor.core.pm5.usb.Pm5UsbException

/** Opens the first PM5 attached on USB. */
object UsbChainPort : ChainPort {
    override suspend fun open(): Pm5Race.Io {
        // Only the first attached PM5 is used. With none attached, the error sets noDevice.
        val device = Pm5Usb.attached().firstOrNull()
            ?: throw ChainGoneException("no PM5 on USB", noDevice = true)
        // An open failure does not set noDevice.
        return try {
            Pm5Usb.open(device)
        } catch (e: Pm5UsbException) {
            // The PM5 is attached but could not be opened.
            throw ChainGoneException(e.message, cause = e)
        }
    }
}
