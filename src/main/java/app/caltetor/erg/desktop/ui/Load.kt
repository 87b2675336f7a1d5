package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import app.caltetor.core.network.ApiException
import app.caltetor.erg.desktop.api.RegattaApiException
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.err_bad_request
import app.caltetor.erg.desktop.resources.err_failed
import app.caltetor.erg.desktop.resources.err_invalid_race_type
import app.caltetor.erg.desktop.resources.err_not_found
import app.caltetor.erg.desktop.resources.err_offline
import app.caltetor.erg.desktop.resources.err_other
import app.caltetor.erg.desktop.resources.err_race_started
import app.caltetor.erg.desktop.resources.err_signed_out
import app.caltetor.erg.desktop.resources.err_validation
import org.jetbrains.compose.resources.stringResource
import java.util.concurrent.CancellationException

/** Lifecycle of a remote-data load. */
sealed interface Load<out T> {
    /**
     * Typed as Nothing so that, with covariant T, it fits any Load<T>.
     */
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    data class Failed(val error: Throwable) : Load<Nothing>
}

/**
 * Remember a load across recompositions, and let the screen re-run it instead of re-entering
 * the screen to refetch.
 */
@Composable
fun <T> rememberLoader(
    vararg keys: Any?,
    block: suspend () -> T,
): Loader<T> {
    // Both the result and the round reset when any key changes, so new keys start from Loading and
    // round 0.
    val state = remember(*keys) { mutableStateOf<Load<T>>(Load.Loading) }
    var round by remember(*keys) { mutableIntStateOf(0) }
    // The effect always calls the latest block without restarting when the caller passes a new
    // lambda each recomposition.
    val currentBlock by rememberUpdatedState(block)
    // Bumping round restarts the effect and cancels the running load. The state is not reset, so a
    // retry keeps showing the previous result until the new one arrives.
    LaunchedEffect(*keys, round) {
        // Cancellation must propagate; any other failure becomes Load.Failed.
        state.value =
            try {
                Load.Ready(currentBlock())
            } catch (e: CancellationException) {
                // A run cancelled by a retry would otherwise write Failed into the same state the
                // new run uses.
                throw e
            } catch (e: Exception) {
                Load.Failed(e)
            }
    }
    // Keyed on state, so the Loader changes only with the keys; reading through the lambda always
    // returns the current value.
    return remember(state) { Loader({ state.value }, { round++ }) }
}

/** The user sees what the server refused, mapped to a localized message. */
@Composable
fun errorText(e: Throwable): String =
    when (e) {
        is RegattaApiException.NotFound -> stringResource(Res.string.err_not_found)
        is RegattaApiException.RaceStarted -> stringResource(Res.string.err_race_started)
        is RegattaApiException.InvalidRaceType -> stringResource(Res.string.err_invalid_race_type)
        is RegattaApiException.ValidationFailed -> stringResource(Res.string.err_validation)
        is RegattaApiException.BadRequest -> stringResource(Res.string.err_bad_request)
        // A network failure reads as "offline", whichever layer threw it.
        is RegattaApiException.Offline, is ApiException.Network ->
            stringResource(Res.string.err_offline)
        is ApiException.Unauthorized -> stringResource(Res.string.err_signed_out)
        // Server message first; fall back to the status code when it is blank.
        is RegattaApiException.Failed ->
            e.serverMessage.ifBlank { null }
                ?: stringResource(Res.string.err_failed, e.status)
        is ApiException.Http -> stringResource(Res.string.err_failed, e.status)
        else -> stringResource(Res.string.err_other)
    }
