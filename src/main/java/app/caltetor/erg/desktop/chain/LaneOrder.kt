/*
 * A comparator that sorts lanes in ascending order of their lane value.
 */
package app.caltetor.erg.desktop.chain

import java.util.Comparator

internal object LaneOrder : Comparator<ChainRace.Lane> {
    override fun compare(a: ChainRace.Lane, b: ChainRace.Lane): Int = a.lane.compareTo(b.lane)
}
