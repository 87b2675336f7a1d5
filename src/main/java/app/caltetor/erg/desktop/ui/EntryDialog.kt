package app.caltetor.erg.desktop.ui

import app.caltetor.proto.v1.erg.Entry

// The entry dialog that is open; Edit and Remove carry the entry they act on.
sealed interface EntryDialog {
  data object Athlete : EntryDialog

  data object Guest : EntryDialog

  /**
   * As a data class, two Edit values are equal when their entries are equal.
   */
  data class Edit(val entry: Entry) : EntryDialog

  data class Remove(val entry: Entry) : EntryDialog

  data object Import : EntryDialog
}
