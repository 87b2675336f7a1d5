package app.caltetor.erg.desktop.update

/** Where the updater stands: checking, downloading, ready, installing, or why it stopped. */
sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Checking : UpdateStatus
    data class Downloading(val read: Long, val total: Long) : UpdateStatus
    data object Ready : UpdateStatus
    data object Installing : UpdateStatus
    data object DragToApplications : UpdateStatus
    data class Failed(val problem: UpdateProblem) : UpdateStatus
}
