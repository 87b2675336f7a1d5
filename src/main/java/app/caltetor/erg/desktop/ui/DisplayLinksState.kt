package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.caltetor.erg.desktop.api.Connectivity
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.api.RegattaApiException
import app.caltetor.proto.v1.erg.DisplayLink
import app.caltetor.proto.v1.erg.DisplayLinkList

import java.util.concurrent.CancellationException

/**
 * Create / list / revoke state and actions for an erg's display links.
 * Network calls sit behind injected suspend callbacks, and failures end up
 * in [links] or [error] instead of escaping an action.
 *
 * @param connectivity reachability handle; its `canEdit` gates create/revoke.
 * @param fetch list this erg's links.
 * @param make create one link.
 * @param remove delete one link by id.
 */
class DisplayLinksState(
    private val connectivity: Connectivity?,
    private val fetch: suspend () -> DisplayLinkList,
    private val make: suspend () -> DisplayLink,
    private val remove: suspend (String) -> Unit,
) {
    var links by mutableStateOf<Load<List<DisplayLink>>>(Load.Loading)
        private set

    /** The most recently created link, if any. */
    var created by mutableStateOf<DisplayLink?>(null)
        private set

    /** The link awaiting revoke confirmation, if any. */
    var revoking by mutableStateOf<DisplayLink?>(null)
        private set

    var busy by mutableStateOf(false)
        private set

    var error by mutableStateOf<Throwable?>(null)
        private set

    /** Whether mutating actions are allowed: edits permitted and nothing in flight. */
    val canChange: Boolean get() = (connectivity?.canEdit ?: true) && !busy

    /** Load the links, sorted by expiry. */
    suspend fun load() {
        links = try {
            val result = fetch()
            Load.Ready(result.links.sortedBy { it.expires_at })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Load.Failed(e)
        }
    }

    /** Create a link, remember it as [created] and reload. */
    suspend fun create() {
        // Returns silently when editing is off or another action is running, which blocks double
        // submits.
        if (!canChange) return
        busy = true
        error = null
        try {
            created = make()
            // load() records its own failures in links, so a failed reload leaves error null and
            // created still set.
            load()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e
        } finally {
            busy = false
        }
    }

    /** Mark [link] for revoking, pending confirmation. */
    fun askRevoke(link: DisplayLink) {
        error = null
        revoking = link
    }

    /** Drop the pending revoke without deleting. */
    fun cancelRevoke() {
        revoking = null
    }

    /** Delete the marked link and reload. */
    suspend fun confirmRevoke() {
        // Nothing happens unless askRevoke marked a link first.
        val link = revoking ?: return
        if (!canChange) return
        busy = true
        error = null
        try {
            remove(link.id)
            revoking = null
            // Clears created only when it is the deleted link, so the page stops showing a link
            // that no longer exists.
            if (created?.id == link.id) created = null
            load()
        } catch (e: CancellationException) {
            throw e
        } catch (e: RegattaApiException.NotFound) {
            // Already gone; treat it as removed.
            revoking = null
            if (created?.id == link.id) created = null
            load()
        } catch (e: Exception) {
            // revoking stays set on failure, so the confirmation can be retried.
            error = e
        } finally {
            busy = false
        }
    }

    /** Forget the created link. */
    fun dismissCreated() {
        created = null
    }

    companion object {
        /** The display links of race [raceId]. */
        fun forRace(api: RegattaApi, raceId: String, connectivity: Connectivity?) = DisplayLinksState(
            connectivity,
            { api.raceDisplayLinks(raceId) },
            { api.createRaceDisplayLink(raceId) },
            api::deleteDisplayLink,
        )

        /** The display links of regatta [regattaId]. */
        fun forRegatta(api: RegattaApi, regattaId: String, connectivity: Connectivity?) = DisplayLinksState(
            connectivity,
            { api.regattaDisplayLinks(regattaId) },
            { api.createRegattaDisplayLink(regattaId) },
            api::deleteDisplayLink,
        )
    }
}
