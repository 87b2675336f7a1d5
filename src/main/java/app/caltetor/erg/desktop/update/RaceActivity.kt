package app.caltetor.erg.desktop.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * What this device is doing locally, holding an update until ergs can finish.
 *
 * Races whose latest reported step is one of [BLOCKING_STEPS], and anything
 * explicitly held, make up [running]; while that is non-empty the install is
 * blocked.
 *
 * The two reasons to hold are tracked separately, so a race finishing does not
 * clear an explicit hold.
 */
class RaceActivity : InstallGuard {
    /**
     * Latest step per race id; a later report overwrites it, so moving to a step outside
     * BLOCKING_STEPS unblocks that race.
     */
    private val steps = mutableMapOf<String, String>()
    private val held = mutableSetOf<String>()

    private val _running = MutableStateFlow<Set<String>>(emptySet())
    val running: StateFlow<Set<String>> = _running.asStateFlow()

    /** Record a race's local step. */
    @Synchronized
    fun report(raceId: String, step: String) {
        steps[raceId] = step
        publish()
    }

    /** Forget a finished race's step. */
    @Synchronized
    fun leave(raceId: String) {
        steps.remove(raceId)
        publish()
    }

    /**
     * Holds are a set, so holding the same id twice is undone by one release.
     */
    @Synchronized
    fun hold(raceId: String) {
        held += raceId
        publish()
    }

    @Synchronized
    fun release(raceId: String) {
        held -= raceId
        publish()
    }

    private fun publish() {
        // Union of blocking races and holds, so leaving a race keeps its hold and releasing keeps
        // its blocking step.
        _running.value = steps.filterValues { it in BLOCKING_STEPS }.keys + held
    }

    override fun blocksInstall(): Boolean = _running.value.isNotEmpty()

    companion object {
        val BLOCKING_STEPS = setOf("ready", "racing", "false_start")
    }
}
