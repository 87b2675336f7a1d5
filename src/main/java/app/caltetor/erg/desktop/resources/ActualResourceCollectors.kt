/*
 * Builds one name-to-resource map for each resource kind and exposes each map as a read-only
 * extension property on Res. A map is filled the first time it is read, by running that kind's
 * collector functions in order. Every later read returns the same map. Strings come from four
 * collectors, and drawables and plurals come from one each.
 */
@file:OptIn(InternalResourceApi::class)

package app.caltetor.erg.desktop.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Kept private and mutable so that only the collectors write into it, while the public property
 * below sees it as a read-only Map.
 */
private val allDrawableResourcesDelegate: Lazy<MutableMap<String, DrawableResource>> = lazy {
    mutableMapOf<String, DrawableResource>().also { map ->
        _collectCommonMainDrawable0Resources(map)
    }
}

/**
 * Delegating to the shared Lazy means the first read from any Res receiver runs the collectors
 * once, under Kotlin's default synchronized lazy mode.
 */
public val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate
private val allStringResourcesDelegate: Lazy<MutableMap<String, StringResource>> = lazy {
    mutableMapOf<String, StringResource>().also { map ->
        _collectCommonMainString0Resources(map)
        _collectCommonMainString1Resources(map)
        _collectCommonMainString2Resources(map)
        _collectCommonMainString3Resources(map)
    }
}

public val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate
private val allStringArrayResourcesDelegate: Lazy<MutableMap<String, StringArrayResource>> = lazy {
    // No collector runs here, so allStringArrayResources is an empty map.
    mutableMapOf<String, StringArrayResource>().also { map ->
        
    }
}

public val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesDelegate
private val allPluralStringResourcesDelegate: Lazy<MutableMap<String, PluralStringResource>> = lazy {
    mutableMapOf<String, PluralStringResource>().also { map ->
        _collectCommonMainPlurals0Resources(map)
    }
}

public val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesDelegate
private val allFontResourcesDelegate: Lazy<MutableMap<String, FontResource>> = lazy {
    // No collector runs here either, so allFontResources is an empty map.
    mutableMapOf<String, FontResource>().also { map ->
        
    }
}

public val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
