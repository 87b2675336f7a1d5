package app.caltetor.core.pm5

import app.caltetor.core.pm5.CsafeRace.long
import app.caltetor.core.pm5.CsafeRace.short
import app.caltetor.core.pm5.CsafeRace.wrap

/**
 * Numbers an assembled chain: each erg whose button is pressed asks for a number and gets the next
 * lane and address, from 1, in the order pressed.
 */
class ChainNumbering(private val io: Pm5Race.Io) {
    private val ergs = mutableListOf<VenueMap.Erg>()

    /** The ergs numbered so far, in lane order. */
    val numbered: List<VenueMap.Erg> get() = ergs.toList()

    /** No address is left for another erg. */
    val full: Boolean get() = ergs.size >= CsafeRace.LAST_ADDRESS

    /** Asks every erg on the chain to wait to be numbered. */
    suspend fun begin() {
        send(CsafeRace.BROADCAST, wrap(CsafeRace.SET_PM_CFG, long(CsafeRace.SET_ERGSLAVEDISCOVERYREQUEST, 1)))
    }

    /** Numbers the erg asking for a number, if any; returns it. */
    suspend fun poll(): VenueMap.Erg? {
        val next = ergs.size + 1
        val reply = send(
            CsafeRace.DEFAULT_ADDRESS,
            wrap(CsafeRace.GET_PM_CFG, long(CsafeRace.GET_ERGNUMBERREQUEST, next, next)),
        ) ?: return null
        // The answer: logical number, hardware address (4), physical number.
        val serial = reply.num(CsafeRace.GET_ERGNUMBERREQUEST, 1)
        if (serial == 0L) return null
        send(
            CsafeRace.BROADCAST,
            wrap(CsafeRace.SET_PM_CFG, long(CsafeRace.SET_ERGNUMBER, *CsafeRace.u32(serial), next)),
        )
        return VenueMap.Erg(next, next, serial.toString()).also { ergs += it }
    }

    /** Takes the number back from the last erg numbered. */
    suspend fun undoLast() {
        val last = ergs.removeLastOrNull() ?: return
        send(last.address, wrap(CsafeRace.SET_PM_CFG, short(CsafeRace.SET_RESET_ERGNUMBER)))
    }

    /** Ends numbering on every erg. */
    suspend fun finish() {
        send(
            CsafeRace.BROADCAST,
            wrap(
                CsafeRace.SET_PM_CFG,
                long(CsafeRace.SET_SCREENSTATE, Pm5Race.SCREEN_WORKOUT, GO_TO_MAIN_SCREEN),
            ),
        )
    }

    private suspend fun send(address: Int, contents: ByteArray): CsafeRace.Reply? =
        io.exchange(CsafeRace.frame(address, contents))?.let(CsafeRace::unframe)?.let(CsafeRace::reply)

    private companion object {
        const val GO_TO_MAIN_SCREEN = 6
    }
}
