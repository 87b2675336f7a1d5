package app.caltetor.erg.desktop.ui

import app.caltetor.proto.v1.erg.AthleteOption

// Maps a list index to the key that the key function gives for the item at that index.
internal class AthletePickerItemKey(
  private val key: (AthleteOption) -> Any,
  private val items: List<AthleteOption>,
) : (Int) -> Any {
  /**
   * The index must be valid for items, or the lookup throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
