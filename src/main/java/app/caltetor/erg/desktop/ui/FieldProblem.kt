package app.caltetor.erg.desktop.ui

// A problem with a single form field's input.
enum class FieldProblem {
  /**
   * Reordering these values changes their ordinals and the order of entries().
   */
  Required,
  NotANumber,
  TooSmall,
  TooLarge,
  NotADate,
  NotATime,
  DateAndTime,
  NotAPace,
  OneMachine,
}
