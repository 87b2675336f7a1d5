/*
 * Orders Lane objects in ascending order of their lane field by way of compareValues.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.erg.desktop.chain.ChainRace.Lane

internal class ChainRaceLaneComparator : Comparator<Lane> {
    override fun compare(a: Lane, b: Lane) = compareValues(a.lane, b.lane)
}
