package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.caltetor.erg.desktop.cache.Sourced
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.entries_add_athlete
import app.caltetor.erg.desktop.resources.entries_add_guest
import app.caltetor.erg.desktop.resources.entries_import
import app.caltetor.proto.v1.erg.Entry
import org.jetbrains.compose.resources.stringResource

fun importDialogLambda11(errorLineDelegate: MutableState<Int>, v: Int) {
    errorLineDelegate.value = v
}

private fun importDialogLambda13(importedDelegate: MutableState<Int?>): Int? = importedDelegate.value

fun importDialogLambda14(importedDelegate: MutableState<Int?>, v: Int?) {
    importedDelegate.value = v
}

/** Opens [v] as the entry dialog, or closes it with null. */
private fun entriesPanelLambda4(dialogDelegate: MutableState<EntryDialog?>, v: EntryDialog?) {
    dialogDelegate.value = v
}

/**
 * The cast checks only that the value is a List. Element types are erased, so a non-Entry element
 * fails later, when it is read as an Entry.
 */
internal fun entriesPanelLambda1_0(it: Sourced<*>): List<Entry> = it.value as List<Entry>

@Composable
internal fun RowScope.entriesPanelLambda6(canEdit: Boolean, dialogDelegate: MutableState<EntryDialog?>) {
    SecondaryButton(
        stringResource(Res.string.entries_import),
        { entriesPanelLambda4(dialogDelegate, EntryDialog.Import) },
        canEdit,
    )
    SecondaryButton(
        stringResource(Res.string.entries_add_guest),
        { entriesPanelLambda4(dialogDelegate, EntryDialog.Guest) },
        canEdit,
    )
    PrimaryButton(
        stringResource(Res.string.entries_add_athlete),
        { entriesPanelLambda4(dialogDelegate, EntryDialog.Athlete) },
        canEdit,
    )
}

private fun entriesPanelLambda7_2_1_0(it: Entry) = it.lane == 0

private fun entriesPanelLambda7_2_2_0(it: Entry) = it.lane

private fun entriesPanelLambda7_2_3_0(it: Entry) = it.name

/**
 * The dialog holds this row's entry, so editing applies to that entry.
 */
private fun entriesPanelLambda7_2_4_0_1_0_0(entry: Entry, dialogDelegate: MutableState<EntryDialog?>) {
    entriesPanelLambda4(dialogDelegate, EntryDialog.Edit(entry))
}

/**
 * The dialog holds this row's entry, so removal applies to that entry.
 */
private fun entriesPanelLambda7_2_4_0_1_1_0(entry: Entry, dialogDelegate: MutableState<EntryDialog?>) {
    entriesPanelLambda4(dialogDelegate, EntryDialog.Remove(entry))
}
