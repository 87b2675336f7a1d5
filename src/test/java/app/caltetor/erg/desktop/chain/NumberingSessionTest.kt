package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.CsafeRace
import app.caltetor.core.pm5.Pm5Race
import app.caltetor.core.pm5.VenueMap
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class NumberingSessionTest {
    /** A chain whose unnumbered ergs ask for a number one per request, in [serials] order. */
    private class Chain(vararg serials: Long) : Pm5Race.Io, AutoCloseable {
        val waiting = ArrayDeque(serials.toList())
        var closed = false

        override suspend fun exchange(frame: ByteArray): ByteArray? {
            val c = CsafeRace.unframe(frame)!!
            if (c[2].toInt() != CsafeRace.GET_ERGNUMBERREQUEST) return null
            val serial = waiting.removeFirstOrNull() ?: return null
            val data = byteArrayOf(c[4]) + CsafeRace.u32(serial).map { it.toByte() } + c[5]
            return CsafeRace.frame(
                CsafeRace.HOST,
                CsafeRace.wrap(CsafeRace.GET_PM_CFG, byteArrayOf(c[2], 6) + data)
                    .let { byteArrayOf(1) + it },
            )
        }

        override suspend fun waitUntil(phoneMs: Long) = Unit

        override fun nowMs() = 0L

        override fun close() {
            closed = true
        }
    }

    private class Maps : VenueMaps {
        val saved = mutableListOf<VenueMap>()

        override fun list() = saved

        override fun save(map: VenueMap) {
            saved += map
        }
    }

    @Test
    fun `numbers pressed ergs in order, undoes the last and saves the map under the trimmed name`() = runTest {
        val chain = Chain(11, 22, 33)
        val session = NumberingSession(object : ChainPort { override suspend fun open() = chain }, backgroundScope, 100)
        session.begin()
        advanceTimeBy(150)
        assertEquals(listOf("11", "22"), session.view.value.numbered.map { it.serial })
        session.undo()
        runCurrent()
        advanceTimeBy(100)

        val maps = Maps()
        val map = session.save(" Hall ", maps)
        assertEquals(VenueMap("Hall", listOf(VenueMap.Erg(1, 1, "11"), VenueMap.Erg(2, 2, "33"))), map)
        assertEquals(listOf(map), maps.saved)
        assertEquals(NumberingSession.Phase.Done, session.view.value.phase)
        assertTrue(chain.closed)
    }

    @Test
    fun `cancel stores nothing and closes the chain`() = runTest {
        val chain = Chain(11)
        val session = NumberingSession(object : ChainPort { override suspend fun open() = chain }, backgroundScope, 100)
        session.begin()
        advanceTimeBy(50)
        session.cancel()
        assertEquals(NumberingSession.Phase.Done, session.view.value.phase)
        assertEquals(1, session.view.value.numbered.size)
        assertTrue(chain.closed)
    }
}
