package app.caltetor.erg.desktop.update

import java.io.InputStream

/** Where package bytes come from; the caller closes the stream. */
fun interface PackageSource {
    fun open(url: String): InputStream
}
