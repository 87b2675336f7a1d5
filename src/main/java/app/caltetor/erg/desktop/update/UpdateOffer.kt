package app.caltetor.erg.desktop.update

import app.caltetor.proto.v1.erg.DesktopPackage
import app.caltetor.proto.v1.erg.DesktopRelease

/** A verified newer [release], with its package for this installation or null when it has none. */
data class UpdateOffer(val release: DesktopRelease, val pkg: DesktopPackage?)
