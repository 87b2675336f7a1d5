package app.caltetor.erg.desktop.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The window to use as the parent of save dialogs; null when none is provided.
internal val LocalAppWindow: ProvidableCompositionLocal<Frame?> = staticCompositionLocalOf<Frame?> { null }

// Asks for a location with an AWT save dialog and writes the bytes there.
// Returns the written file, or null when the dialog is cancelled.
internal suspend fun saveFile(
    parent: Frame?,
    title: String,
    fileName: String,
    bytes: ByteArray,
): File? {
    val dialog = FileDialog(parent, title, FileDialog.SAVE)
    dialog.file = fileName
    // The AWT save dialog is modal, so this call blocks the calling thread until the user closes
    // it.
    dialog.isVisible = true
    // file is null when the dialog was cancelled.
    val name = dialog.file ?: return null
    val target = File(dialog.directory, name)
    // The write runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        // An existing file is overwritten, and an IOException propagates to the caller.
        target.writeBytes(bytes)
    }
    return target
}
