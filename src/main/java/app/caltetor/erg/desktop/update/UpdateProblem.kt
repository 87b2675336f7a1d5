package app.caltetor.erg.desktop.update

/** Why a check, download or install did not go through; the update views give each its own line. */
enum class UpdateProblem {
    OFFLINE,
    UNAVAILABLE,
    BAD_SIGNATURE,
    MALFORMED,
    SIZE_MISMATCH,
    HASH_MISMATCH,
    DOWNLOAD_FAILED,
    NOT_WRITABLE,
    RACE_RUNNING,
    CANCELLED,
    INSTALL_FAILED,
    NOT_UPGRADED,
}
