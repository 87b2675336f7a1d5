package app.caltetor.erg.desktop.update

import app.caltetor.proto.v1.erg.SignedDesktopRelease

/** Where a signed release comes from. The wire is a SignedDesktopRelease proto. */
interface ReleaseSource {
    /**
     * Returns the release unverified; ReleaseManifest.open checks it against the trusted keys.
     */
    suspend fun fetch(): SignedDesktopRelease
}
