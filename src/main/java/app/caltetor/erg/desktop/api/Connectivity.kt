package app.caltetor.erg.desktop.api

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.caltetor.core.network.ApiException

/**
 * Last-known connectivity: whether the last request reached the server.
 * [canEdit] is derived from it.
 */
class Connectivity {
    /**
     * Starts true, so editing is allowed before any request completes.
     */
    var online: Boolean by mutableStateOf(true)
        private set

    /** Editing is allowed while the server is considered reachable. */
    val canEdit: Boolean get() = online

    fun reached() { online = true }
    fun unreachable() { online = false }

    /**
     * Matches both the mapped Offline and an unmapped ApiException.Network, so callers needn't map
     * first.
     */
    companion object {
        /** Whether [e] means the server couldn't be reached, as opposed to it answering. */
        fun isNetworkFailure(e: Throwable): Boolean =
            e is RegattaApiException.Offline || e is ApiException.Network
    }
}
