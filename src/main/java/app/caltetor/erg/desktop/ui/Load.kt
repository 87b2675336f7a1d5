package app.caltetor.erg.desktop.ui

/** Lifecycle of a remote-data load. */
sealed interface Load<out T> {
    /**
     * Typed as Nothing so that, with covariant T, it fits any Load<T>.
     */
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    data class Failed(val error: Throwable) : Load<Nothing>
}
