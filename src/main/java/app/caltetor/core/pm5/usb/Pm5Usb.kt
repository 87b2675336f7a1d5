package app.caltetor.core.pm5.usb

import app.caltetor.core.pm5.CsafeRace
import app.caltetor.core.pm5.Pm5Race
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.hid4java.HidDevice
import org.hid4java.HidManager
import org.hid4java.HidServicesSpecification

/** The PM5 link failed: the device is gone or would not open. */
class Pm5UsbException(message: String?, cause: Throwable? = null) : IOException(message, cause)

/**
 * PM5s attached on USB (Concept2 HID devices) and, when the setting [EMULATOR] names one, the PM5
 * emulator on a local TCP port, listed first.
 */
object Pm5Usb {
    const val VENDOR_ID = 0x17A4

    /** Env var or system property: `127.0.0.1:<port>` of the PM5 emulator. */
    const val EMULATOR = "CALTETOR_PM5_EMULATOR"

    /** A PM5 that can be opened. */
    class Device internal constructor(
        val name: String,
        internal val hid: HidDevice? = null,
        internal val emulator: InetSocketAddress? = null,
    )

    private const val TIMEOUT_MS = 1000

    fun attached(): List<Device> {
        val emulator = (System.getenv(EMULATOR) ?: System.getProperty(EMULATOR))?.trim()?.takeIf { it.isNotEmpty() }
            ?.let {
                Device(
                    "emulator $it",
                    emulator = InetSocketAddress(
                        it.substringBeforeLast(':'),
                        it.substringAfterLast(':').toInt(),
                    ),
                )
            }
        // Without the native HID library (or any USB access) there are no real PM5s to list.
        val hid = runCatching {
            val spec = HidServicesSpecification().apply { isAutoStart = false }
            HidManager.getHidServices(spec).attachedHidDevices
                .filter { it.vendorId == VENDOR_ID }
                .map { Device(it.product ?: "PM5", hid = it) }
        }.getOrDefault(emptyList())
        return listOfNotNull(emulator) + hid
    }

    /** Opens [device] as one [Pm5Race.Io]; close it when done. */
    fun open(device: Device): Pm5Race.Io {
        device.emulator?.let { address ->
            val socket = try {
                Socket().apply { connect(address, TIMEOUT_MS); soTimeout = TIMEOUT_MS }
            } catch (e: IOException) {
                throw Pm5UsbException(e.message, e)
            }
            return Tcp(socket)
        }
        val hid = device.hid ?: throw Pm5UsbException("no device")
        if (!hid.isOpen && !hid.open()) throw Pm5UsbException(hid.lastErrorMessage ?: "cannot open ${device.name}")
        return Hid(hid)
    }

    /** One frame at a time, blocking, off the caller's thread; broadcasts get no answer. */
    private abstract class Link : Pm5Race.Io, AutoCloseable {
        abstract fun write(frame: ByteArray)

        abstract fun read(): ByteArray?

        override suspend fun exchange(frame: ByteArray): ByteArray? = withContext(Dispatchers.IO) {
            synchronized(this@Link) {
                write(frame)
                val broadcast =
                    frame[0] == CsafeRace.EXTENDED.toByte() && frame[1] == CsafeRace.BROADCAST.toByte()
                if (broadcast) null else read()
            }
        }

        override suspend fun waitUntil(phoneMs: Long) = delay(phoneMs - nowMs())

        override fun nowMs(): Long = System.currentTimeMillis()
    }

    /** HID reports: id 1 holds 20 bytes, id 2 holds 120; the frame follows the report id. */
    private class Hid(private val device: HidDevice) : Link() {
        override fun write(frame: ByteArray) {
            val (id, size) = if (frame.size <= 20) 1 to 20 else 2 to 120
            if (device.write(frame, size, id.toByte()) < 0) throw Pm5UsbException(device.lastErrorMessage)
        }

        override fun read(): ByteArray? {
            val buffer = ByteArray(121)
            val n = device.read(buffer, TIMEOUT_MS)
            if (n < 0) throw Pm5UsbException(device.lastErrorMessage)
            return if (n == 0) null else buffer.copyOf(n)
        }

        override fun close() = device.close()
    }

    /** The emulator: each frame and each answer prefixed by its length (2 bytes); length 0 is no answer. */
    private class Tcp(private val socket: Socket) : Link() {
        private val input = DataInputStream(socket.getInputStream())
        private val output = DataOutputStream(socket.getOutputStream())

        override fun write(frame: ByteArray) = io {
            output.writeShort(frame.size)
            output.write(frame)
            output.flush()
        }

        override fun read(): ByteArray? = io {
            ByteArray(input.readUnsignedShort()).also { input.readFully(it) }.takeIf { it.isNotEmpty() }
        }

        private fun <T> io(block: () -> T): T = try {
            block()
        } catch (e: IOException) {
            throw Pm5UsbException(e.message, e)
        }

        override fun close() = socket.close()
    }
}
