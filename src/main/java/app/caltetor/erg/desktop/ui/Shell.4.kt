package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun NavItem(title: String, subtitle: String, active: Boolean, onClick: () -> Unit) {
    // Read the color here because the drawBehind lambda is not composable and cannot read
    // MaterialTheme itself.
    val brand = MaterialTheme.colorScheme.primary
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // Exposes the active state to accessibility services, which cannot perceive the
                // color and bar cues.
                selected = active
            }
            // Flat background highlight.
            .background(if (active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)
            // 좌측 ink bar — 활성 표시용.
            .drawBehind {
                // Placed after background and before padding, so the bar draws over the highlight
                // and spans the full item height. 2dp becomes 4px at density 2.
                if (active) drawRect(brand, size = size.copy(width = 2.dp.toPx()))
            }
            .clickable(onClick = onClick)
            .heightIn(min = 32.dp)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            style = bodyStyle().copy(
                fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
            ),
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Blank subtitles are skipped so they add no empty line.
        if (!subtitle.isNullOrBlank()) {
            MutedText(subtitle)
        }
    }
}
