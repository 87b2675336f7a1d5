package app.caltetor.erg.desktop.chain

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.caltetor.core.pm5.Pm5Race
import app.caltetor.core.pm5.VenueMap
import app.caltetor.core.pm5.usb.VenueMapStore
import app.caltetor.erg.desktop.update.RaceActivity
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Holds the active chain race and the venue maps (list, last used, selection) as Compose state.
 * Persistence and hardware are injected through explicit ports.
 */
class ChainController(
    private val port: ChainPort,
    private val venues: VenueMaps,
    val results: ResultStore?,
    private val guard: RaceActivity,
    private val linkFor: (raceId: String) -> ChainLink,
    private val scope: CoroutineScope,
    private val hardwareFor: (Pm5Race.Io, VenueMap) -> ChainHardware = { io, map ->
        Pm5Chain(io, map)
    },
) {
    /** The live race engine, or null until a venue is loaded and a connection is open. */
    var race: ChainRace? by mutableStateOf<ChainRace?>(null)
        private set

    /** The selected venue map, or null. */
    var venue: VenueMap? by mutableStateOf(null)
        private set

    /** The error that stopped the last connect, if any. */
    var error: ChainGoneException? by mutableStateOf(null)
        private set

    /** Every saved venue map. */
    var maps: List<VenueMap> by mutableStateOf(emptyList())
        private set

    /** Rereads the saved venues and settles on the last one used — or still holds the current pick. */
    fun reload() {
        maps = runCatching { venues.list() }.getOrElse { emptyList() }
        // The current pick is kept unless it no longer appears in the list. Otherwise it falls
        // back to the last used venue, or to the only saved map when exactly one exists.
        if (venue == null || maps.none { it.venue == venue?.venue }) {
            val last = runCatching { venues.last() }.getOrNull()
            venue = maps.firstOrNull { it.venue == last } ?: maps.singleOrNull()
        }
    }

    /** Picks a saved venue by name as the Race panel's map. */
    fun choose(venueName: String) {
        this.venue = maps.firstOrNull { it.venue == venueName }
        this.venue?.let { remember(it.venue) }
    }

    private fun remember(venueName: String) {
        // A failure to remember is ignored, and the selection still stands.
        runCatching { this.venues.remember(venueName) }
    }

    /** A fresh numbering session over the shared chain port. */
    fun numbering(): NumberingSession = NumberingSession(port, scope)

    /** Saves a captured map under a name and selects it straight away. */
    suspend fun saveNumbering(session: NumberingSession, venueName: String) {
        val map = session.save(venueName, venues) ?: return
        reload()
        // If the reread list lacks the new map, for example because listing failed, the returned
        // map is selected anyway.
        venue = maps.firstOrNull { it.venue == map.venue } ?: map
        remember(map.venue)
    }

    /** Opens the chain, builds the engine over the loaded map, and starts it. */
    suspend fun connect(raceId: String) {
        val map = venue ?: return
        val store = results ?: return
        // Only one engine runs at a time, so connecting while a race is live does nothing.
        if (race != null) return
        error = null
        val io = try {
            port.open()
        } catch (gone: ChainGoneException) {
            error = gone
            return
        }
        val engine = ChainRace(
            raceId,
            hardwareFor(io, map),
            linkFor(raceId),
            store,
            guard,
            scope.coroutineContext,
        )
        race = engine
        engine.start()
    }

    /** Drops the running race and stops it. */
    suspend fun disconnect() {
        val engine = race ?: return
        // The race is cleared before stopping, so the UI drops it at once and a second disconnect
        // returns early instead of stopping the same engine twice.
        race = null
        engine.stop()
    }

    /** Stops the running race, if any, and then cancels the scope. */
    fun close() {
        val engine = race
        race = null
        // Stopping runs inside the scope and cancelling comes after it; cancelling first would end
        // this job before the engine stops.
        scope.launch {
            engine?.stop()
            scope.cancel()
        }
    }

    /** Stores the serial now on a lane in the venue map, then lets the running race accept the swap. */
    fun keepSwapped(lane: Int, serial: String) {
        val map = venue ?: return
        val corrected = map.copy(ergs = map.ergs.map { if (it.lane == lane) it.copy(serial = serial) else it })
        // If the save throws, nothing below runs, so the selection and list stay unchanged.
        venues.save(corrected)
        venue = corrected
        maps = maps.map { if (it.venue == corrected.venue) corrected else it }
        race?.acceptSwap(lane)
    }

    companion object {
        /** The desktop's venue map store: <dataDir>/venues/ and the last venue remembered in it. */
        fun venueStore(dataDir: Path): VenueMaps {
            val dir = dataDir.resolve("venues")
            val store = VenueMapStore(dir)
            val lastFile = dir.resolve(LAST_VENUE)
            return object : VenueMaps {
                override fun list(): List<VenueMap> = store.list()

                override fun save(map: VenueMap) = store.save(map)

                override fun last(): String? =
                    if (Files.exists(lastFile)) Files.readString(lastFile).trim().ifEmpty { null }
                    else null

                override fun remember(venue: String) {
                    Files.createDirectories(dir)
                    // The trailing newline is trimmed again on read.
                    Files.writeString(lastFile, "$venue\n")
                }
            }
        }

        private const val LAST_VENUE = "last-venue.txt"
    }
}
