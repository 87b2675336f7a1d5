/*
 * Defines a closed set of desktop destinations, each carrying only the identifiers it needs.
 */
package app.caltetor.erg.desktop.ui

import app.caltetor.proto.v1.erg.RaceSummary

/**
 * Desktop navigation.
 */
sealed interface Route {
    data object Home : Route
    data class Regatta(val id: String) : Route
    data class Race(val regattaId: String, val raceId: String?) : Route
    data object OtherRaces : Route
    /**
     * Holds a full RaceSummary rather than an id, and nests another Route.
     */
    data class RaceControl(val race: RaceSummary, val back: Route) : Route
}
