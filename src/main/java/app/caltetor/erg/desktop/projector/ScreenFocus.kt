package app.caltetor.erg.desktop.projector

import app.caltetor.proto.v1.erg.RegattaRace

/**
 * What the big screen is about: the race on the lanes ([live]), the race up next ([next]) and the
 * last one ([last]).
 */
data class ScreenFocus(
    val live: RegattaRace?,
    val next: RegattaRace?,
    val last: RegattaRace?,
) {
    /** The race the lanes follow: the live one while there is one, else the next one up. */
    val followed: RegattaRace? get() = live ?: next
}
