package app.caltetor.erg.desktop.projector

/**
 * One crew on screen.
 *
 * `place` is null when the crew has no place yet; `paceCs` is the pace in centiseconds.
 */
data class ScreenLane(
    val lane: Int,
    val name: String,
    val device: String,
    val machine: String,
    val place: Int?,
    val finished: Boolean,
    val distanceM: Int?,
    val paceCs: Int?,
    val watts: Int?,
    val strokeRate: Int?,
    val gap: Double?,
    val leg: Int? = null,
)
