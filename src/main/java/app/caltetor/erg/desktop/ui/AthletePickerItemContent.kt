/*
 * Renders one row of a lazy athlete list as clickable, full-width text showing the athlete's name.
 * The row is styled and marked as selected for accessibility when its user_id matches the picked
 * athlete. Clicking calls onPick with that row's athlete, and the caller owns the picked state.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.caltetor.proto.v1.erg.AthleteOption

internal class AthletePickerItemContent(
  private val items: List<AthleteOption>,
  private val picked: AthleteOption?,
  private val onPick: (AthleteOption) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, or the list lookup throws.
    val a = items[index]
    // The row is highlighted when it is the currently picked athlete.
    val active = a.user_id == picked?.user_id
    // Modifiers apply in order, so the background and click area come before the padding and cover
    // the padded bounds, not just the text.
    Text(
      a.name,
      modifier =
      Modifier
        .fillMaxWidth()
        .semantics { selected = active }
        .background(
          if (active)
            MaterialTheme.colorScheme.primaryContainer
          else
            MaterialTheme.colorScheme.surface,
        )
        .clickable { onPick(a) }
        .padding(horizontal = 10.dp, vertical = 6.dp),
      style = bodyStyle(),
    )
  }
}
