package app.caltetor.erg.desktop.ui

/**
 * How much of the schedule editor may be changed.
 */
enum class Editable {
    /** Everything is editable. */
    All,

    /** Only name and start are editable. */
    NameAndStart,

    /** Read-only. */
    None,
    ;

    companion object {
        /**
         * Any unknown value, including other letter cases, maps to None (read-only).
         */
        fun of(value: String): Editable = when (value) {
            "all" -> All
            "name_and_start" -> NameAndStart
            else -> None
        }
    }
}
