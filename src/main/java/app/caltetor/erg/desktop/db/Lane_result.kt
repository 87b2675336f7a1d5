package app.caltetor.erg.desktop.db

import androidx.compose.runtime.internal.StabilityInferred

/**
 * As in any data class, equals and hashCode compare body by reference, not contents.
 */
@StabilityInferred(parameters = 0)
public data class Lane_result(
  public val race_id: String,
  public val lane: Long,
  public val body: ByteArray,
  public val state: String,
  public val saved_at: Long,
)
