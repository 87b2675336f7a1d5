/*
 * Holds one row's body and fetched_at as mapped by CachedQueries.get.
 */
package app.caltetor.erg.desktop.db

public data class Get(
  public val body: ByteArray,
  public val fetched_at: Long,
)
