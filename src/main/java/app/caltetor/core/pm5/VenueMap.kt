package app.caltetor.core.pm5

/**
 * A venue's numbered chain: which erg, by its chain address and serial, sits in which lane.
 */
data class VenueMap(
    val venue: String,
    val ergs: List<Erg>,
) {
    /** One numbered erg. */
    data class Erg(
        val lane: Int,
        val address: Int,
        val serial: String,
    )
}
