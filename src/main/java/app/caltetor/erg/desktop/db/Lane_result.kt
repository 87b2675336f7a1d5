/*
 * Holds one lane_result row, its fields in the mapper's column order.
 */
package app.caltetor.erg.desktop.db

public data class Lane_result(
  public val race_id: String,
  public val lane: Long,
  public val body: ByteArray,
  public val state: String,
  public val saved_at: Long,
)
