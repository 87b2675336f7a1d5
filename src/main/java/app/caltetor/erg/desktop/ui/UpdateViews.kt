/*
 * Renders the updater's state as a Compose dialog and as a one-line summary, both collecting the
 * offer and status flows of `Updater` so each change recomposes them. With no offer yet, the
 * dialog shows the state of the check. Once an offer exists, it shows the release notes, the
 * install details and a primary action chosen from the status and the installer's format. User
 * actions start `check`, `install` or `retryDownload` in a coroutine scope tied to the
 * composition. Private helpers map enum values to string resources and byte counts to megabyte
 * text.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.*
import app.caltetor.erg.desktop.update.InstallFormat
import app.caltetor.erg.desktop.update.UpdateOffer
import app.caltetor.erg.desktop.update.UpdateProblem
import app.caltetor.erg.desktop.update.UpdateStatus
import app.caltetor.erg.desktop.update.Updater
import app.caltetor.erg.desktop.update.notesIn
import java.util.Locale
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Problems that a fresh download may cure, so the action beside them offers a retry.
private val DOWNLOAD_PROBLEMS = setOf(
    UpdateProblem.SIZE_MISMATCH,
    UpdateProblem.HASH_MISMATCH,
    UpdateProblem.DOWNLOAD_FAILED,
    UpdateProblem.OFFLINE,
)

/** Everything the update system has to say, from "checking" to "drag it to Applications". */
@Composable
fun UpdateDialog(updater: Updater, raceRunning: Boolean, onDismiss: () -> Unit, onQuit: () -> Unit) {
    // Both values come from state flows, so the dialog recomposes whenever the updater publishes a
    // new offer or status.
    val offer by updater.offer.collectAsState()
    val status by updater.status.collectAsState()
    val installing = status == UpdateStatus.Installing
    // Outside clicks and escape are ignored while installing, matching the disabled Later button.
    // The lambda is rebuilt when `installing` or `onDismiss` changes, so it never holds a stale
    // flag.
    val close = remember(installing, onDismiss) { { if (!installing) onDismiss() } }

    AlertDialog(
        onDismissRequest = close,
        confirmButton = { UpdateAction(updater, offer, status, raceRunning, onQuit) },
        dismissButton = {
            SecondaryButton(stringResource(Res.string.update_later), onDismiss, enabled = !installing)
        },
        title = {
            Text(
                offer?.let { stringResource(Res.string.update_title, it.release.version) }
                    ?: stringResource(Res.string.app_name),
                style = MaterialTheme.typography.titleMedium,
            )
        },
        text = {
            Column(
                modifier = Modifier.widthIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A delegated property cannot be smart-cast, so the offer is copied to a local
                // before the null check.
                val found = offer
                if (found == null) {
                    // No offer yet: report the check itself.
                    UpdateStatusLine(status, updater)
                } else {
                    UpdateNotes(found)
                    UpdateBody(updater, found, status, raceRunning)
                }
            }
        },
        shape = containerShape,
    )
}

/** A single update line: a button when the offer can be installed, otherwise why not. */
@Composable
fun OutdatedUpdate(updater: Updater, onOpen: () -> Unit) {
    val offer by updater.offer.collectAsState()
    val status by updater.status.collectAsState()
    val found = offer
    when {
        // Branch order decides the text. An offer with no package and no install support shows
        // `update_no_install`, not `update_no_package`, because the install check comes first.
        found != null && found.pkg != null && updater.canInstall -> PrimaryButton(stringResource(Res.string.update_now), onOpen)
        found != null && !updater.canInstall -> MutedText(stringResource(Res.string.update_no_install))
        found != null -> MutedText(stringResource(Res.string.update_no_package))
        else -> UpdateStatusLine(status, updater)
    }
}

/** The non-offer lines: checking, up-to-date-or-failed, and the way to ask again. */
@Composable
private fun UpdateStatusLine(status: UpdateStatus, updater: Updater) {
    // This scope is cancelled when the line leaves composition, which also cancels a `check` still
    // running from the retry button.
    val scope = rememberCoroutineScope()
    when (status) {
        UpdateStatus.Checking -> Loading(stringResource(Res.string.update_checking))
        is UpdateStatus.Failed -> {
            ErrorLine(stringResource(problemText(status.problem)))
            SecondaryButton(
                stringResource(Res.string.retry),
                remember(scope, updater) { { scope.launch { updater.check() } } },
            )
        }
        else -> {
            // Every status other than Checking or Failed lands here, Idle included, so with no
            // offer it reads as "none found" with a retry.
            MutedText(stringResource(Res.string.update_none_found))
            SecondaryButton(
                stringResource(Res.string.retry),
                remember(scope, updater) { { scope.launch { updater.check() } } },
            )
        }
    }
}

@Composable
private fun UpdateNotes(offer: UpdateOffer) {
    // Notes are looked up by the default locale's language code, such as "de"; a null result shows
    // the "no notes" text instead. The column is capped at 240dp and scrolls, so long notes cannot
    // push the buttons off the dialog.
    val notes = offer.release.notesIn(Locale.getDefault().language)
    Text(stringResource(Res.string.update_notes), style = bodyStyle().copy(fontWeight = FontWeight.SemiBold))
    Column(modifier = Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
        if (notes == null) {
            MutedText(stringResource(Res.string.update_notes_none))
        } else {
            Text(notes, color = MaterialTheme.colorScheme.onSurface, style = bodyStyle())
        }
    }
}

@Composable
private fun UpdateBody(updater: Updater, offer: UpdateOffer, status: UpdateStatus, raceRunning: Boolean) {
    // A missing installer is tested before a missing package, so its message wins when both are
    // absent.
    val installer = updater.installer
    if (installer == null) {
        MutedText(stringResource(Res.string.update_no_install))
        return
    }
    val pkg = offer.pkg
    if (pkg == null) {
        MutedText(stringResource(Res.string.update_no_package))
        return
    }
    MutedText(stringResource(Res.string.outdated_installed, updater.runningVersion))
    // The download size is shown only for installers that download.
    if (installer.downloads) {
        MutedText(stringResource(Res.string.update_size, megabytes(pkg.size)))
    }
    MutedText(stringResource(installHint(installer.installation.format)))

    when (status) {
        is UpdateStatus.Downloading -> {
            // The progress bar guards against a zero total. For example, read 5_000_000 of total
            // 20_000_000 gives 0.25, while a total of 0 gives 0f instead of dividing by zero.
            LinearProgressIndicator(
                progress = { if (status.total > 0L) status.read.toFloat() / status.total else 0f },
                modifier = Modifier.widthIn(min = 240.dp),
            )
            MutedText(
                stringResource(
                    Res.string.update_downloading,
                    megabytes(status.read),
                    megabytes(status.total),
                ),
            )
        }
        // Ready gets a line only for downloading installers; otherwise the enabled install button
        // is the only sign.
        UpdateStatus.Ready -> if (installer.downloads) MutedText(stringResource(Res.string.update_ready))
        UpdateStatus.Installing -> Loading(stringResource(Res.string.update_installing))
        // The bundle still has to be dragged into Applications.
        UpdateStatus.DragToApplications -> NoticeLine(stringResource(Res.string.update_drag))
        is UpdateStatus.Failed -> ErrorLine(stringResource(problemText(status.problem)))
        UpdateStatus.Idle, UpdateStatus.Checking -> Unit
    }

    // A running race blocks the install; say so unless a failure is already shown.
    if (raceRunning && status !is UpdateStatus.Failed) {
        // Shown for every non-failed status, including Ready, so the user knows why the install
        // button is disabled.
        NoticeLine(stringResource(Res.string.update_problem_race_running))
    }
}

@Composable
private fun UpdateAction(
    updater: Updater,
    offer: UpdateOffer?,
    status: UpdateStatus,
    raceRunning: Boolean,
    onQuit: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val installer = updater.installer
    // No action button appears without a package or an installer; the Later button still lets the
    // dialog close.
    if (offer?.pkg == null || installer == null) return

    // Branches are tried in order. DragToApplications offers quit. A download failure offers
    // `retryDownload`, but only for downloading installers; every other failure offers the install
    // again. Any remaining status shows the install button, enabled only when Ready and no race is
    // running, and busy while Installing.
    when {
        status == UpdateStatus.DragToApplications -> PrimaryButton(stringResource(Res.string.update_quit), onQuit)
        // Download problems get a retry; any other failure offers the install again.
        status is UpdateStatus.Failed && status.problem in DOWNLOAD_PROBLEMS && installer.downloads ->
            PrimaryButton(stringResource(Res.string.retry), remember(updater) { updater::retryDownload })
        // A download problem under an installer that does not download falls through to here, so
        // it offers install rather than retry.
        status is UpdateStatus.Failed -> PrimaryButton(
            stringResource(installLabel(installer.installation.format)),
            remember(scope, updater) { { scope.launch { updater.install() } } },
            enabled = !raceRunning,
        )
        else -> PrimaryButton(
            stringResource(installLabel(installer.installation.format)),
            remember(scope, updater) { { scope.launch { updater.install() } } },
            enabled = status == UpdateStatus.Ready && !raceRunning,
            busy = status == UpdateStatus.Installing,
        )
    }
}

/**
 * The label names what the install does to the running app. DEB and AppImage share the restart
 * label; MSI and DMG each have their own.
 */
private fun installLabel(format: InstallFormat) = when (format) {
    InstallFormat.DEB, InstallFormat.APPIMAGE -> Res.string.update_install_restart
    InstallFormat.MSI -> Res.string.update_install_quit
    InstallFormat.DMG -> Res.string.update_install_open
}

/**
 * Each install format gets its own hint line, shown above the status in the body.
 */
private fun installHint(format: InstallFormat) = when (format) {
    InstallFormat.DEB -> Res.string.update_hint_deb
    InstallFormat.APPIMAGE -> Res.string.update_hint_appimage
    InstallFormat.MSI -> Res.string.update_hint_msi
    InstallFormat.DMG -> Res.string.update_hint_dmg
}

/**
 * Maps every problem to its message. RACE_RUNNING uses the same string as the race notice in the
 * body.
 */
private fun problemText(problem: UpdateProblem) = when (problem) {
    UpdateProblem.OFFLINE -> Res.string.update_problem_offline
    UpdateProblem.UNAVAILABLE -> Res.string.update_problem_unavailable
    UpdateProblem.BAD_SIGNATURE -> Res.string.update_problem_bad_signature
    UpdateProblem.MALFORMED -> Res.string.update_problem_malformed
    UpdateProblem.SIZE_MISMATCH -> Res.string.update_problem_size
    UpdateProblem.HASH_MISMATCH -> Res.string.update_problem_hash
    UpdateProblem.DOWNLOAD_FAILED -> Res.string.update_problem_download
    UpdateProblem.NOT_WRITABLE -> Res.string.update_problem_not_writable
    UpdateProblem.RACE_RUNNING -> Res.string.update_problem_race_running
    UpdateProblem.CANCELLED -> Res.string.update_problem_cancelled
    UpdateProblem.INSTALL_FAILED -> Res.string.update_problem_install_failed
    UpdateProblem.NOT_UPGRADED -> Res.string.update_problem_not_upgraded
}

/**
 * Counts in decimal megabytes (10^6 bytes) with one decimal, in the default locale's number
 * format. For example, 12_345_678 bytes gives "12.3", or "12,3" in a locale with a comma
 * separator.
 */
private fun megabytes(bytes: Long) = String.format(Locale.getDefault(), "%.1f", bytes / 1_000_000.0)
