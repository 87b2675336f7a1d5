package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.app_name
import app.caltetor.erg.desktop.resources.shell_sign_out
import app.caltetor.erg.desktop.resources.shell_theme_dark
import app.caltetor.erg.desktop.resources.shell_theme_light
import app.caltetor.erg.desktop.resources.update_badge
import org.jetbrains.compose.resources.stringResource

// Top bar with the app name, host, optional update badge and email, theme toggle and sign-out.
@Composable
private fun TitleBar(
    host: String,
    email: String?,
    newVersion: String?,
    onOpenUpdate: () -> Unit,
    dark: Boolean,
    onToggleTheme: () -> Unit,
    onSignOut: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().height(40.dp).background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(Res.string.app_name),
            color = MaterialTheme.colorScheme.primary,
            style = bodyStyle().copy(fontWeight = FontWeight.Bold),
        )
        MutedText(host)
        // Weighted spacer takes all leftover width, so name and host stay left and every item
        // after it sits at the right edge.
        Spacer(Modifier.weight(1f))
        // A null newVersion hides the update button entirely; otherwise its label includes the
        // version.
        if (newVersion != null) {
            GhostButton(stringResource(Res.string.update_badge, newVersion), onOpenUpdate)
        }
        // A null email leaves no gap, since spacedBy only separates shown items.
        if (email != null) MutedText(email)
        // The label names the theme a click switches to, not the current one: dark mode shows the
        // light-theme string.
        GhostButton(
            stringResource(if (dark) Res.string.shell_theme_light else Res.string.shell_theme_dark),
            onToggleTheme,
        )
        GhostButton(stringResource(Res.string.shell_sign_out), onSignOut)
    }
}
