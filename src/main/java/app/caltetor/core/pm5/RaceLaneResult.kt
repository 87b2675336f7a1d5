package app.caltetor.core.pm5

/**
 * One lane's result as its erg reports it at the finish: times in ms, distances in metres.
 */
data class RaceLaneResult(
    val machine: String,
    val workoutType: Int,
    val timeMs: Long,
    val distanceMeters: Double,
    val calories: Int,
    val strokeRate: Int,
    val splits: List<Split>,
    val workoutHash: String?,
    val falseStart: Boolean,
    val abandoned: Boolean,
) {
    /** One split of the piece, numbered from 1. */
    data class Split(
        val index: Int,
        val timeMs: Long,
        val distanceMeters: Double,
        val calories: Int,
        val strokes: Int,
        val restSeconds: Int,
        val strokeRate: Int,
    )
}
