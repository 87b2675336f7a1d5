package app.caltetor.erg.desktop.ui

import app.caltetor.proto.v1.erg.AthleteOption

// Maps a list index to the content type that the content type function gives for the item at that index.
internal class AthletePickerItemContentType(
  private val contentType: (AthleteOption) -> Any?,
  private val items: List<AthleteOption>,
) : (Int) -> Any? {
  /**
   * Index must be valid for items; the function picks each row's type.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
