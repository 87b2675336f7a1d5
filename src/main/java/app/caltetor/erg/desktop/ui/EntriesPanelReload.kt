/*
 * Wraps a loader as a no-argument callback that triggers its reload.
 */
package app.caltetor.erg.desktop.ui

import app.caltetor.proto.v1.erg.Entry

@kotlin.jvm.JvmInline
internal value class EntriesPanelReload(private val loader: Loader<List<Entry>>) : () -> Unit {
  override fun invoke() = loader.reload()
}
