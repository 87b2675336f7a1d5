package app.caltetor.erg.desktop.update

import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The desktop auto-update state machine: check on start, every [interval], and whenever the
 * `outdated` flow given to [start] emits true; download the platform package in the background,
 * and hand it to the installer only when [install] is called.
 *
 * Checks are serialized, as are downloads and installs, and a check never overrides the status
 * of a download or install that is already running.
 */
class Updater(
    private val releases: ReleaseSource,
    private val keys: List<String>,
    val runningVersion: String,
    /** Null means this build cannot self-update: offers still surface, but nothing downloads or installs. */
    val installer: Installer?,
    private val guard: InstallGuard,
    private val scope: CoroutineScope,
    private val source: PackageSource = HttpPackageSource(),
    private val interval: Duration = 6.hours,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val _offer = MutableStateFlow<UpdateOffer?>(null)
    val offer: StateFlow<UpdateOffer?> = _offer.asStateFlow()

    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val status: StateFlow<UpdateStatus> = _status.asStateFlow()

    /** True when this build can actually install an update, not just announce one. */
    val canInstall: Boolean get() = installer != null

    private val checking = Mutex()
    private val working = Mutex()
    private var downloaded: Path? = null
    private var downloadJob: Job? = null

    /**
     * Begin checking on its own: once right away, then every [interval], and again whenever
     * [outdated] emits true.
     */
    fun start(outdated: Flow<Boolean>) {
        scope.launch {
            // Runs until the scope is cancelled, checking once before the first delay.
            while (true) {
                check()
                delay(interval)
            }
        }
        scope.launch {
            outdated.filter { it }.collect { check() }
        }
    }

    /**
     * Check now: fetch and open the signed manifest, and when a newer version exists offer it,
     * picking the package for this installation and starting its background download. While a
     * download or install is running, its status is left alone.
     */
    suspend fun check() {
        // tryLock drops a check that overlaps a running one instead of queueing it, so the timer
        // and the outdated flow can both fire without stacking checks.
        if (!checking.tryLock()) return
        try {
            val active = status.value
            // These statuses belong to a download or install in progress; a check then only
            // refreshes the offer and never touches the status.
            val busy = active is UpdateStatus.Downloading ||
                active == UpdateStatus.Installing ||
                active == UpdateStatus.DragToApplications
            if (!busy) {
                _status.value = UpdateStatus.Checking
            }
            val release = try {
                ReleaseManifest.open(releases.fetch(), keys)
            } catch (problem: UpdateException) {
                // An offer already earned from a manifest that verified stays usable.
                if (!busy) _status.value = UpdateStatus.Failed(problem.problem)
                return
            }
            // An equal or older version withdraws any earlier offer.
            if (!SemVer.isNewer(release.version, runningVersion)) {
                _offer.value = null
                if (!busy) _status.value = UpdateStatus.Idle
                return
            }
            // pkg is null with no installer or when the release has no package for this
            // installation's format.
            val pkg = installer?.let { release.packageFor(it.installation.format) }
            val previous = _offer.value
            _offer.value = UpdateOffer(release, pkg)
            // While work runs, the offer still updates, but the status and the downloaded file
            // stay as they are.
            if (busy) return
            // A different version makes the earlier file stale, so forgetting it makes the new
            // package download instead of reporting Ready.
            if (previous?.release?.version != release.version) downloaded = null
            when {
                installer == null || pkg == null -> _status.value = UpdateStatus.Idle
                // An installer that does not download is Ready at once and gets a null package at
                // install time.
                !installer.downloads -> _status.value = UpdateStatus.Ready
                downloaded != null -> _status.value = UpdateStatus.Ready
                else -> startDownload()
            }
        } finally {
            checking.unlock()
        }
    }

    /** Retry the download of the offered package. */
    fun retryDownload() {
        if (_offer.value?.pkg == null || installer?.downloads != true) return
        startDownload()
    }

    /** Start a background download, at most one at a time. */
    private fun startDownload() {
        // Only an active job blocks; a finished or failed one lets a retry launch a new download.
        if (downloadJob?.isActive == true) return
        downloadJob = scope.launch { download() }
    }

    /** Download the offered package to the installer's download target. */
    suspend fun download(): Path? {
        val offer = _offer.value ?: return null
        val pkg = offer.pkg ?: return null
        val installer = installer ?: return null
        // The same lock guards install, so a download and an install never run at once.
        return working.withLock {
            try {
                _status.value = UpdateStatus.Downloading(0, pkg.size)
                val file = withContext(io) {
                    PackageDownload.fetch(pkg, installer.downloadTarget(pkg), source) { read, total ->
                        _status.value = UpdateStatus.Downloading(read, total)
                    }
                }
                // A check that offered a different version meanwhile makes this file stale.
                if (_offer.value?.release?.version != offer.release.version) {
                    _status.value = UpdateStatus.Idle
                    return@withLock null
                }
                downloaded = file
                _status.value = UpdateStatus.Ready
                file
            } catch (problem: UpdateException) {
                _status.value = UpdateStatus.Failed(problem.problem)
                null
            }
        } ?: if (_offer.value?.release?.version != offer.release.version) download() else null
    }

    /** Install the offered update: refuse while the install guard blocks it, download the package if still missing, then hand it to the installer. */
    suspend fun install() {
        val offer = _offer.value ?: return
        val installer = installer ?: return
        if (offer.pkg == null) return
        if (guard.blocksInstall()) {
            _status.value = UpdateStatus.Failed(UpdateProblem.RACE_RUNNING)
            return
        }
        val file = if (installer.downloads) {
            // A null from download() means it failed and already set Failed, or the offer was
            // withdrawn meanwhile, so the install stops here.
            downloaded ?: download() ?: return
        } else {
            null
        }
        working.withLock {
            _status.value = UpdateStatus.Installing
            try {
                when (withContext(io) { installer.install(offer.release, file, guard) }) {
                    InstallOutcome.DRAG_TO_APPLICATIONS -> _status.value = UpdateStatus.DragToApplications
                    null -> Unit
                }
            } catch (problem: UpdateException) {
                // NOT_WRITABLE drops the downloaded path, so the next install downloads again.
                if (problem.problem == UpdateProblem.NOT_WRITABLE) downloaded = null
                _status.value = UpdateStatus.Failed(problem.problem)
            }
        }
    }
}
