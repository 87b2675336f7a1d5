package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.VenueMap

/** Store of enrolled venue maps. */
interface VenueMaps {
    /**
     * The default last() and remember() keep nothing, so last() stays null unless overridden.
     */
    fun list(): List<VenueMap>
    fun save(map: VenueMap)

    /** The venue last used, or null. */
    fun last(): String? = null

    /** Remember a venue as the last one used. */
    fun remember(venue: String) {}
}
