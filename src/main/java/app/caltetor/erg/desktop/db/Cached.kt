/*
 * Holds one cached-table row; as a data class, its equals compares body by array reference, not
 * contents.
 */
package app.caltetor.erg.desktop.db

public data class Cached(
  public val account: String,
  public val key: String,
  public val body: ByteArray,
  public val fetched_at: Long,
)
