/*
 * A Material 3 theme that picks the Light or Dark colour scheme and a matching StatusColors set
 * from the dark flag. It provides the status set through a static composition local, which content
 * reads as CaltetorStatus.colors.
 */
package app.caltetor.core.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val Brand = Color(0xFF1E5AA8)

private val Light = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E3F7),
    onPrimaryContainer = Color(0xFF0B2648),
)

private val Dark = darkColorScheme(
    primary = Color(0xFF9DBEEB),
    onPrimary = Color(0xFF0B2648),
    primaryContainer = Color(0xFF1B3D6B),
    onPrimaryContainer = Color(0xFFD6E3F7),
)

/** The colours that tell a state: done, under way, gone wrong. */
class StatusColors(val success: Color, val warning: Color, val danger: Color)

/**
 * This default equals the light set in CaltetorTheme, so reading CaltetorStatus.colors outside the
 * theme still gives the light colours.
 */
private val LocalStatus = staticCompositionLocalOf {
    StatusColors(Color(0xFF2E7D32), Color(0xFFB26A00), Color(0xFFC62828))
}

object CaltetorStatus {
    val colors: StatusColors
        @Composable @ReadOnlyComposable
        get() = LocalStatus.current
}

/** Material 3 in the app's colours, light or [dark]. */
@Composable
fun CaltetorTheme(dark: Boolean, content: @Composable () -> Unit) {
    val status = if (dark) {
        StatusColors(Color(0xFF81C784), Color(0xFFFFB74D), Color(0xFFEF9A9A))
    } else {
        StatusColors(Color(0xFF2E7D32), Color(0xFFB26A00), Color(0xFFC62828))
    }
    // The provider wraps MaterialTheme, so content sees both the status colours and the colour
    // scheme.
    CompositionLocalProvider(LocalStatus provides status) {
        MaterialTheme(colorScheme = if (dark) Dark else Light, content = content)
    }
}
