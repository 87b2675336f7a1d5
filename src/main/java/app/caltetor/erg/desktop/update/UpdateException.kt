package app.caltetor.erg.desktop.update

/** A check, download or install that failed for [problem]. */
class UpdateException(
    val problem: UpdateProblem,
    detail: String? = null,
    cause: Throwable? = null,
) : Exception(listOfNotNull(problem.name, detail).joinToString(": "), cause)
