/*
 * Res is the root for resource access: it holds a shared path prefix for raw byte reads and URIs,
 * and empty nested objects that the extension properties attach to.
 */
package app.caltetor.erg.desktop.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

public object Res {
  /**
   * Paths given to readBytes and getUri are relative to this prefix, so "drawable/app_icon.png"
   * resolves under it.
   */
  private const val MD: String = "composeResources/app.caltetor.erg.desktop.resources/"

  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("$MD$path")

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String = getResourceUri("$MD$path")

  /**
   * Empty receiver objects for extensions such as Res.drawable.app_icon.
   */
  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
