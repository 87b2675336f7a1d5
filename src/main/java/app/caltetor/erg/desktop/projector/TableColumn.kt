package app.caltetor.erg.desktop.projector

/** One column in a big screen table. */
internal class TableColumn(
    val title: String, val weight: Float, val end: Boolean = true,
    /** Drawn as strong text. */
    val strong: Boolean = false,
    /** Drawn muted. */
    val muted: Boolean = false,
)
