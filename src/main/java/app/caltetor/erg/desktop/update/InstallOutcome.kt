package app.caltetor.erg.desktop.update

/** Outcome of an install that still needs a step from the user. */
enum class InstallOutcome {
    /**
     * The user still has to drag the app into Applications.
     */
    DRAG_TO_APPLICATIONS,
}
