package app.caltetor.core.pm5

import java.io.ByteArrayOutputStream

/**
 * CSAFE as the PM speaks it on a chain: standard (0xF1) and extended (0xF0, addressed) frames
 * ending in 0xF2, bytes 0xF0–0xF3 stuffed as 0xF3 0x00–0x03, an XOR checksum over the contents;
 * the proprietary wrappers and the race commands this program sends. Numbers are sent MSB first.
 */
object CsafeRace {
    /** Another racer shown on an erg's race screen: lane, place and gap. */
    data class RacerStatus(
        val lane: Int,
        val place: Int,
        val gap: Long,
    )

    /** A reply: its status byte and every command's data by command id, wrappers opened. */
    class Reply(
        val status: Int,
        val data: Map<Int, ByteArray>,
    ) {
        /** The erg rejected the frame it answers. */
        val rejected: Boolean get() = status and 0x30 == 0x10

        /** [size] bytes of command [id]'s data from [at], MSB first; 0 where missing. */
        fun num(id: Int, at: Int = 0, size: Int = 4): Long {
            val d = data[id] ?: return 0
            var n = 0L
            for (i in at until at + size) n = (n shl 8) or (d.getOrNull(i)?.toLong()?.and(0xFF) ?: 0)
            return n
        }
    }

    const val HOST = 0x00
    const val DEFAULT_ADDRESS = 0xFD
    const val BROADCAST = 0xFF

    /** Highest address a numbered erg can take. */
    const val LAST_ADDRESS = 0xFC

    const val EXTENDED = 0xF0
    private const val STANDARD = 0xF1
    private const val STOP = 0xF2
    private const val STUFF = 0xF3

    // Wrappers and commands (Concept2 PM CSAFE communication definition).
    const val GET_VERSION = 0x91
    const val SET_PM_CFG = 0x76
    const val SET_PM_DATA = 0x77
    const val GET_PM_CFG = 0x7E
    const val GET_PM_DATA = 0x7F
    const val SET_WORKOUTTYPE = 0x01
    const val SET_WORKOUTDURATION = 0x03
    const val SET_SPLITDURATION = 0x05
    const val SET_RACETYPE = 0x09
    const val SET_RACESTARTPARAMS = 0x0D
    const val SET_ERGSLAVEDISCOVERYREQUEST = 0x0E
    const val SET_ERGNUMBER = 0x10
    const val SET_SCREENSTATE = 0x13
    const val CONFIGURE_WORKOUT = 0x14
    const val SET_TICKTIME = 0x1B
    const val SET_RACEDATASAMPLETICKS = 0x1D
    const val SET_DATETIME = 0x22
    const val SET_RACEPARTICIPANT = 0x32
    const val SET_RACESTATUS = 0x33
    const val SET_RACECONTROLPARAMS = 0x3E
    const val GET_ERGNUMBERREQUEST = 0x51
    const val GET_CURRENT_LOG_STRUCTURE = 0x58
    const val GET_CURRENT_WORKOUT = 0x72
    const val GET_FW_VERSION = 0x80
    const val GET_HW_ADDRESS = 0x82
    const val GET_WORKOUTTYPE = 0x89
    const val GET_WORKOUTSTATE = 0x8D
    const val GET_WORKTIME = 0xA0
    const val GET_WORKDISTANCE = 0xA3
    const val GET_TOTAL_AVG_500MPACE = 0xAF
    const val GET_TOTAL_AVG_CALORIES = 0xB2
    const val GET_TOTAL_AVG_STROKERATE = 0xB5
    const val GET_LAST_SPLITTIME = 0xBA
    const val GET_LAST_SPLITDISTANCE = 0xBC
    const val GET_RACE_DATA = 0xC6
    const val SET_RESET_ERGNUMBER = 0xE1
    const val GET_ERGMACHINETYPE = 0xED

    private val WRAPPERS = setOf(0x1A, SET_PM_CFG, SET_PM_DATA, GET_PM_CFG, GET_PM_DATA)

    /** An extended frame to [address] from the host, or a standard frame when [address] is null. */
    fun frame(address: Int?, contents: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        val stuffed = { b: Int ->
            if (b in EXTENDED..STUFF) out.write(byteArrayOf(STUFF.toByte(), (b - EXTENDED).toByte()))
            else out.write(b)
        }
        if (address == null) {
            out.write(STANDARD)
        } else {
            out.write(EXTENDED)
            stuffed(address)
            stuffed(HOST)
        }
        var sum = 0
        for (b in contents) {
            sum = sum xor (b.toInt() and 0xFF)
            stuffed(b.toInt() and 0xFF)
        }
        stuffed(sum)
        out.write(STOP)
        return out.toByteArray()
    }

    /** The contents of the first frame in [bytes], or null when there is none or its checksum is wrong. */
    fun unframe(bytes: ByteArray): ByteArray? {
        val start = bytes.indexOfFirst { it.toInt() and 0xFF in EXTENDED..STANDARD }
        if (start < 0) return null
        val body = ByteArrayOutputStream()
        var i = start + 1
        while (i < bytes.size && bytes[i].toInt() and 0xFF != STOP) {
            val b = bytes[i++].toInt() and 0xFF
            body.write(if (b == STUFF && i < bytes.size) EXTENDED + bytes[i++] else b)
        }
        if (i >= bytes.size) return null
        val all = body.toByteArray()
        // An extended frame's two address bytes are not part of the contents.
        val from = if (bytes[start].toInt() and 0xFF == EXTENDED) 2 else 0
        if (all.size < from + 1) return null
        val contents = all.copyOfRange(from, all.size - 1)
        return contents.takeIf { c -> c.fold(0) { s, b -> s xor (b.toInt() and 0xFF) } == all.last().toInt() and 0xFF }
    }

    /** Reads reply contents: the status byte, then command, count, data; wrappers are opened. */
    fun reply(contents: ByteArray): Reply {
        val data = mutableMapOf<Int, ByteArray>()
        fun read(from: Int, until: Int) {
            var i = from
            while (i + 1 < until) {
                val id = contents[i].toInt() and 0xFF
                val end = minOf(i + 2 + (contents[i + 1].toInt() and 0xFF), until)
                if (id in WRAPPERS) read(i + 2, end) else data[id] = contents.copyOfRange(i + 2, end)
                i = end
            }
        }
        read(1, contents.size)
        return Reply(contents.firstOrNull()?.toInt()?.and(0xFF) ?: 0, data)
    }

    /** A short command: its id alone. */
    fun short(id: Int): ByteArray = byteArrayOf(id.toByte())

    /** A long command: id, byte count, data. */
    fun long(id: Int, vararg data: Int): ByteArray =
        byteArrayOf(id.toByte(), data.size.toByte()) + data.map { it.toByte() }

    /** [commands] in the proprietary [wrapper]. */
    fun wrap(wrapper: Int, vararg commands: ByteArray): ByteArray =
        commands.fold(byteArrayOf()) { a, c -> a + c }.let { byteArrayOf(wrapper.toByte(), it.size.toByte()) + it }

    /** [n] as four bytes, MSB first. */
    fun u32(n: Long): IntArray = IntArray(4) { ((n shr (24 - 8 * it)) and 0xFF).toInt() }
}
