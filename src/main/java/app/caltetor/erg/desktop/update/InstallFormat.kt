package app.caltetor.erg.desktop.update

/** How this copy was installed; [wire] is the format's serialized name. */
enum class InstallFormat(val wire: String) {
    /**
     * Changing a wire string changes the serialized form; renaming the constant does not.
     */
    DEB("deb"),
    APPIMAGE("appimage"),
    MSI("msi"),
    DMG("dmg"),
}
