package app.caltetor.erg.desktop.update

import app.caltetor.proto.v1.erg.DesktopPackage
import app.caltetor.proto.v1.erg.DesktopRelease

/** The package built for [format], or null if this release ships none for it. */
fun DesktopRelease.packageFor(format: InstallFormat): DesktopPackage? =
    packages.find { it.format == format.wire }

/**
 * Release notes in [language], falling back to English, then to any non-blank
 * notes, or null if there are none.
 */
fun DesktopRelease.notesIn(language: String): String? =
    notes[language]?.takeIf { it.isNotBlank() }
        ?: notes["en"]?.takeIf { it.isNotBlank() }
        ?: notes.values.firstOrNull { it.isNotBlank() }
