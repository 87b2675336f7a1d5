package app.caltetor.erg.desktop.api

/** A downloaded file: its name and raw bytes. */
class Download(val fileName: String, val bytes: ByteArray)
