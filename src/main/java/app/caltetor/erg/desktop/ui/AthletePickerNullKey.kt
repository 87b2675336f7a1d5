package app.caltetor.erg.desktop.ui

// Default content type for the athlete list: every item maps to null.
internal object AthletePickerNullKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every athlete row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
