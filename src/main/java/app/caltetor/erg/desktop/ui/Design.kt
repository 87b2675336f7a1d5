/*
 * Shared Compose building blocks for the app's screens: two corner shapes, text styles read from
 * the Material theme, buttons, panels, table rows, fields, a drop-down and dialogs. PrimaryButton
 * and SecondaryButton share ButtonText, which shows a spinner and blocks clicks while busy.
 * TableHeader and TableRow use the same 8 dp side padding, so header titles line up with the Cell
 * weights in the rows below. ConfirmDialog is built on DialogScaffold, which wraps AlertDialog
 * with the container shape. Every function here that reads MaterialTheme must be called inside a
 * composition.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The app's small design kit: plain Material 3 in the flat, bordered look of NavItem and ChainPanel.

val containerShape = RoundedCornerShape(8.dp)
/**
 * The small radius is used for controls (buttons, fields, the drop-down, badges); containerShape
 * is used for panels and dialogs.
 */
val controlShape = RoundedCornerShape(6.dp)

/**
 * These styles read the current MaterialTheme, so they are composable and follow whichever theme
 * wraps the caller.
 */
@Composable
fun bodyStyle(): TextStyle = MaterialTheme.typography.bodyMedium

@Composable
fun smallStyle(): TextStyle = MaterialTheme.typography.bodySmall

/**
 * Body size in a monospace font, so every digit has the same width and numbers line up down a
 * column.
 */
@Composable
fun numberStyle(): TextStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)

/** A whole row that answers a click. */
fun Modifier.rowHit(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

/** A bordered section with a title, actions on the right of the title, and its content below. */
@Composable
fun Panel(
    title: String = "",
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The border comes before the padding, so the 16 dp of padding sits inside the outline.
    Column(
        modifier.fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, containerShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With an empty title the whole header row is skipped, actions included, and only the
        // content is drawn.
        if (title.isNotEmpty()) Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The title takes the remaining width, which pushes the actions to the right edge.
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            actions()
        }
        content()
    }
}

/**
 * Button content: when busy, a 14 dp spinner and an 8 dp gap before the label. This runs inside
 * the button's row, so the pieces sit side by side.
 */
@Composable
private fun ButtonText(text: String, busy: Boolean) {
    // The spinner and the spacer are tested separately, but both follow busy, so they always
    // appear together.
    if (busy) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
    if (busy) Spacer(Modifier.width(8.dp))
    // The label is kept to one line, so long text cannot make the button grow taller.
    Text(text, maxLines = 1)
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, busy: Boolean = false) {
    // busy also disables the button, so a second click cannot fire while the first action is still
    // running.
    Button(onClick, enabled = enabled && !busy, shape = controlShape) { ButtonText(text, busy) }
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, busy: Boolean = false) {
    // Same as PrimaryButton but outlined, for actions next to the main one.
    OutlinedButton(onClick, enabled = enabled && !busy, shape = controlShape) { ButtonText(text, busy) }
}

@Composable
fun GhostButton(text: String, onClick: () -> Unit, enabled: Boolean = true, danger: Boolean = false) {
    // danger only recolours the text with the theme's error colour; it does not ask for
    // confirmation.
    val colors = if (danger) {
        ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
    } else {
        ButtonDefaults.textButtonColors()
    }
    // A text-only button; unlike the two above it has no busy state.
    TextButton(onClick, enabled = enabled, shape = controlShape, colors = colors) { Text(text, maxLines = 1) }
}

@Composable
fun MutedText(text: String, modifier: Modifier = Modifier) {
    // Small text in onSurfaceVariant, used for secondary notes and by Loading and EmptyState.
    Text(text, modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, style = smallStyle())
}

@Composable
fun LabelText(text: String, modifier: Modifier = Modifier) {
    // Label-sized muted text; TableHeader uses it for column titles.
    Text(
        text,
        modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
fun ErrorLine(text: String) {
    // Body text in the theme's error colour; ConfirmDialog uses it to show its error.
    Text(text, color = MaterialTheme.colorScheme.error, style = bodyStyle())
}

@Composable
fun NoticeLine(text: String) {
    // Body text in the tertiary colour, for notes that are not errors.
    Text(text, color = MaterialTheme.colorScheme.tertiary, style = bodyStyle())
}

@Composable
fun Loading(text: String) {
    // A 16 dp spinner followed by the muted message, vertically centred.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        MutedText(text)
    }
}

@Composable
fun EmptyState(title: String, text: String) {
    // Centred title and muted text with 24 dp padding, for lists that have nothing to show.
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        MutedText(text)
    }
}

/** A short label on a tinted background in [color]. */
@Composable
fun Badge(text: String, color: Color) {
    // The tint is the same colour at 15% alpha. The background is applied before the padding, so
    // the tint fills the padded area too.
    Text(
        text,
        Modifier.background(color.copy(alpha = 0.15f), controlShape).padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
    )
}

/** One table cell taking [weight] of its row. */
@Composable
fun RowScope.Cell(text: String, weight: Float, mono: Boolean = false, bold: Boolean = false, muted: Boolean = false) {
    // Cells share a row by weight, so a weight of 2 is twice as wide as 1. The 8 dp end padding
    // separates neighbours, and long text is cut with an ellipsis.
    Text(
        text,
        Modifier.weight(weight).padding(end = 8.dp),
        style = bodyStyle().copy(
            fontFamily = if (mono) FontFamily.Monospace else null,
            fontWeight = if (bold) FontWeight.SemiBold else null,
        ),
        color = if (muted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Column titles with their weights; [trailing] keeps room for a row's trailing actions. */
@Composable
fun TableHeader(vararg columns: Pair<String, Float>, trailing: Dp = 0.dp) {
    // The 8 dp side padding matches TableRow's, so titles sit over the cells below.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        columns.forEach { (title, weight) -> LabelText(title, Modifier.weight(weight)) }
        // A positive trailing width adds a spacer the width of the rows' trailing actions, so the
        // weighted titles stay aligned with the weighted cells.
        if (trailing > 0.dp) Spacer(Modifier.width(trailing))
    }
}

@Composable
fun TableRow(onClick: (() -> Unit)? = null, content: @Composable RowScope.() -> Unit) {
    // The click modifier is added only when onClick is given, and before the padding, so the whole
    // row including its edges responds. Each row has a minimum height of 36 dp and a thin outline.
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.rowHit(onClick) else Modifier)
            .heightIn(min = 36.dp)
            .border(BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant))
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** A labelled text field; [help] is a problem shown under it in the error colour, [hint] a plain note. */
@Composable
fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    help: String? = null,
    hint: String? = null,
    numeric: Boolean = false,
    placeholder: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
) {
    // help takes priority over hint as the supporting text, and only help turns on the error
    // state. numeric only picks the number keyboard; whatever is typed still goes to onValueChange
    // unchanged.
    OutlinedTextField(
        value,
        onValueChange,
        modifier,
        enabled = enabled,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        supportingText = (help ?: hint)?.let { { Text(it) } },
        isError = help != null,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        singleLine = singleLine,
        minLines = minLines,
        shape = controlShape,
    )
}

/** A drop-down choice among [options] (value to label). */
@Composable
fun Select(
    label: String,
    options: List<Pair<String, String>>,
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Whether the menu is open is kept locally; the selected value itself belongs to the caller.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the drop-down menu to the button.
    Box(modifier) {
        // The button shows the label of the first option whose value equals selected, or an em
        // dash when selected is null or matches no option.
        OutlinedButton({ open = true }, shape = controlShape) {
            Text("$label: " + (options.firstOrNull { it.first == selected }?.second ?: "—"), maxLines = 1)
        }
        // Choosing an item closes the menu before onSelect runs; a dismissal outside the menu just
        // closes it.
        DropdownMenu(open, { open = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem({ Text(text) }, { open = false; onSelect(value) })
            }
        }
    }
}

/**
 * A yes/no dialog that stays open while its action runs.
 */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirm: String,
    cancel: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    busy: Boolean = false,
    error: String? = null,
) {
    // While busy, dismissing by clicking outside or pressing Escape does nothing, the cancel
    // button is disabled, and the confirm button shows its spinner. The dialog cannot close in the
    // middle of the work.
    DialogScaffold(
        onClose = { if (!busy) onCancel() },
        title = title,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text, style = bodyStyle())
                // An error, when given, is shown under the message in the error colour.
                error?.let { ErrorLine(it) }
            }
        },
        dismissButton = { SecondaryButton(cancel, onCancel, enabled = !busy) },
        confirmButton = { PrimaryButton(confirm, onConfirm, busy = busy) },
    )
}

@Composable
fun DialogScaffold(
    onClose: () -> Unit,
    title: String,
    content: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
) {
    // Dismissing the dialog routes to onClose; the title and content go into AlertDialog's slots,
    // and containerShape gives it the panels' corners.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        title = { Text(title) },
        text = content,
        shape = containerShape,
    )
}
