/*
 * Checks that CsafeRace framing stuffs flag-range bytes, that unframing verifies the checksum, and
 * how replies are read.
 */
package app.caltetor.core.pm5

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CsafeRaceTest {
    @Test
    fun `flag bytes are stuffed, the checksum guards the contents and wrappers open in replies`() {
        val contents = byteArrayOf(0x01, 0x7F, 4, 0xC6.toByte(), 2, 0xF0.toByte(), 0xF3.toByte())
        // The contents include 0xF0, which falls in the flag range and so must be stuffed.
        val frame = CsafeRace.frame(0xF1, contents)
        // Only the start and stop flags stand unstuffed.
        assertEquals(2, frame.count { it.toInt() and 0xFF in 0xF0..0xF2 })
        assertContentEquals(contents, CsafeRace.unframe(frame))
        // Changing the byte before the stop flag must make unframe reject the frame.
        assertNull(CsafeRace.unframe(frame.copyOf().also { it[it.size - 2] = (it[it.size - 2] + 1).toByte() }))

        val reply = CsafeRace.reply(contents)
        // Expects the two contents bytes 0xF0, 0xF3 to be read as one number, high byte first.
        assertEquals(0xF0F3, reply.num(CsafeRace.GET_RACE_DATA, size = 2).toInt())
        assertTrue(CsafeRace.Reply(0x11, emptyMap()).rejected)
    }
}
