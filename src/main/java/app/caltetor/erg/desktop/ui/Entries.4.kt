package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.proto.v1.erg.RegattaRace
import kotlinx.coroutines.launch

/** Lets the user paste entry lines for [race] and imports them through [api]; [onImported] runs after a successful import. */
@Composable
private fun ImportDialog(
    api: RegattaApi,
    race: RegattaRace,
    onDismiss: () -> Unit,
    onImported: () -> Unit,
) {
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    // Zero means no failed line; any other value marks the field as an error and shows the failure
    // message below it.
    var errorLine by remember { mutableStateOf(0) }
    var imported by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Import entries") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "One entry per line. Seats head starboard first, oars order; a line with no " +
                        "seats enters a single.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "«head» title short personalId [affiliation] • rest remarks — quoted fields keep " +
                        "doubled quotes • separators , ; a blank separator cell can be left out.",
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Disabled while busy, so the text cannot change between sending it and clearing
                // it on success.
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        // A new edit clears the previous import's outcome.
                        errorLine = 0
                        imported = null
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp, max = 460.dp),
                    enabled = !busy,
                    minLines = 8,
                    maxLines = Int.MAX_VALUE,
                    isError = errorLine != 0,
                    textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp),
                    placeholder = {
                        Text(
                            "erc\tExample Rowing Club\tSteuerer\t41207\t-- 3638 \"bow-seat details\"",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 12.sp,
                        )
                    },
                )
                errorLine.takeIf { it != 0 }?.let { line ->
                    Text(
                        "Line $line did not import:\n${error?.message}",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                // The count shows only while no failed line is shown, so the two messages never
                // appear together.
                imported?.takeIf { errorLine == 0 }?.let { number ->
                    Text(
                        "$number entries imported.",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && text.isNotBlank(),
                onClick = {
                    scope.launch {
                        // Clear the previous outcome before the request so stale messages never
                        // show while the import runs.
                        busy = true
                        error = null
                        errorLine = 0
                        imported = null
                        // Any exception from the request goes to onFailure, so a failed import
                        // does not escape the launched coroutine.
                        runCatching { api.importEntries(race.id, text) }
                            .onSuccess { number ->
                                imported = number
                                // Setting text directly does not call onValueChange, so the
                                // imported count set above stays visible.
                                text = ""
                                onImported()
                            }
                            .onFailure {
                                error = it
                                // The line number comes from the failure's message. A result of 0
                                // leaves the field unmarked and hides the message, even though
                                // error is set.
                                errorLine = EntryImportAuthoring.failedLine(it.message)
                            }
                        // Runs after either outcome, which re-enables the field and both buttons.
                        busy = false
                    }
                },
            ) { Text(if (busy) "Importing…" else "Import") }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) {
                Text("Cancel")
            }
        },
        shape = containerShape,
    )
}
