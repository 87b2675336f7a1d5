package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.ChainNumbering
import app.caltetor.core.pm5.Pm5Race
import app.caltetor.core.pm5.VenueMap
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Desktop driver for numbering an assembled chain of ergs.
 *
 * [begin] opens the chain through [ChainPort] and polls a [ChainNumbering] engine every
 * [askEveryMs] until [save] or [cancel] stops it. [save] stores what was numbered as a venue map;
 * [cancel] stores nothing. The current state is exposed as [view].
 */
class NumberingSession(
    private val port: ChainPort,
    internal val scope: CoroutineScope,
    private val askEveryMs: Long = ASK_EVERY_MS,
) {
    /** What the assembly surface renders. */
    sealed interface Phase {
        /** Opening the chain. */
        data object Opening : Phase

        /** Numbering is in progress. */
        data object Listening : Phase

        /** The engine reports that no further erg can be numbered. */
        data object Full : Phase

        /** The chain could not be opened or was lost. */
        data class Failed(val message: String?) : Phase

        /** Saved or cancelled; the session is closed. */
        data object Done : Phase
    }

    data class View(
        val phase: Phase,
        /** Ergs numbered so far, read from the engine's own assignment list. */
        val numbered: List<VenueMap.Erg>,
    )

    private val _view = MutableStateFlow(View(Phase.Opening, emptyList()))
    val view: StateFlow<View> = _view.asStateFlow()

    /** Serializes calls into the engine from the loop, [undo], [save] and [cancel]. */
    private val lock = Mutex()

    private var io: Pm5Race.Io? = null
    private var numbering: ChainNumbering? = null
    private var loop: Job? = null

    /** Open the chain and start the numbering loop. */
    fun begin() {
        loop = scope.launch {
            try {
                val opened = port.open()
                io = opened
                val engine = ChainNumbering(opened)
                numbering = engine
                lock.withLock { engine.begin() }
                publish(Phase.Listening)
                while (isActive) {
                    val newlyNumbered = lock.withLock {
                        // Full is checked under the lock so poll is never called once the engine
                        // reports full; null then means nothing was asked.
                        if (engine.full) null else engine.poll()
                    }
                    // While full, Full is republished on every pass and polling continues without
                    // calling poll.
                    if (engine.full) {
                        publish(Phase.Full)
                    } else if (newlyNumbered != null) {
                        // A new View is published only when poll returned an assignment, not on
                        // idle passes.
                        publish(Phase.Listening)
                    }
                    delay(askEveryMs)
                }
            } catch (e: ChainGoneException) {
                publish(Phase.Failed(e.message))
            } catch (e: IOException) {
                publish(Phase.Failed(e.message))
            }
        }
    }

    /** Undo the last confirmed assignment. */
    fun undo() {
        scope.launch {
            // Before the chain is opened there is no engine, so undo does nothing.
            val engine = numbering ?: return@launch
            lock.withLock { engine.undoLast() }
            publish(Phase.Listening)
        }
    }

    /**
     * Stop numbering, close the session and save what was numbered as a map named [venue]
     * (trimmed). Stores nothing if nothing was numbered. Returns the saved map, or null.
     */
    suspend fun save(venue: String, store: VenueMaps): VenueMap? {
        // Cancelling is cooperative: a poll already inside the lock finishes first, and the lock
        // below keeps finish from overlapping it.
        loop?.cancel()
        val engine = numbering
        // The map is built before finish; an engine with nothing numbered, or no engine at all,
        // yields null and nothing is stored.
        val map = engine?.numbered?.takeIf { it.isNotEmpty() }?.let {
            VenueMap(venue.trim(), it)
        }
        // Close the link even if finishing the engine fails. A link that an earlier save closed is
        // not finished again.
        try {
            if (engine != null && io != null) {
                lock.withLock { engine.finish() }
            }
        } finally {
            // If finish throws, the link is still closed, but the exception leaves save before
            // storing or publishing Done.
            close()
        }
        map?.let { store.save(it) }
        publish(Phase.Done)
        return map
    }

    /** Stop numbering and close the session without storing anything. */
    suspend fun cancel() {
        loop?.cancel()
        try {
            numbering?.let { engine -> lock.withLock { engine.finish() } }
        } catch (_: Exception) {
            // A failed finish still ends the session.
        } finally {
            close()
        }
        publish(Phase.Done)
    }

    /** Close the opened link if it is closeable, ignoring any failure. */
    private fun close() {
        (io as? AutoCloseable)?.let { runCatching { it.close() } }
        // Cleared so a second close does nothing.
        io = null
    }

    private fun publish(phase: Phase) {
        // numbering is never cleared, so the Done view still lists the numbered ergs.
        _view.value = View(phase, numbering?.numbered ?: emptyList())
    }

    companion object {
        /** Default period between polls of the engine. */
        const val ASK_EVERY_MS = 200L
    }
}
