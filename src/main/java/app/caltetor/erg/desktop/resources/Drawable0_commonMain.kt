/*
 * Declares the app_icon drawable as a lazily built extension on Res.drawable, plus a collector
 * that registers it by its name.
 */
package app.caltetor.erg.desktop.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Must equal the prefix in Res, giving
 * "composeResources/app.caltetor.erg.desktop.resources/drawable/app_icon.png".
 */
private const val MD: String = "composeResources/app.caltetor.erg.desktop.resources/"

@delegate:ResourceContentHash(311863738)
public val Res.drawable.app_icon: DrawableResource by lazy {
      // The single ResourceItem has an empty qualifier set, so no qualifier limits which
      // environments use this png.
      DrawableResource(
    id = "drawable:app_icon",
        items = setOf(
                ResourceItem(emptySet(), "${MD}drawable/app_icon.png", -1, -1),
        )
      )
    }

@InternalResourceApi
public fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key is the bare name, without the "drawable:" prefix that the id carries.
  map.put("app_icon", Res.drawable.app_icon)
}
