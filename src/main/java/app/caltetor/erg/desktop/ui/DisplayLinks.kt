/*
 * Shows the display links of a race or a regatta, lets the user create and revoke them, and shows
 * a newly created link. Each public entry point keeps one DisplayLinksState per api and id, then
 * passes it to DisplayLinksPanel with its texts. The panel loads the links once per state, and
 * loads them again when connectivity returns after a failed load. Create, retry and confirm-revoke
 * each run a new action object in the panel's coroutine scope. Revoking takes two steps: askRevoke
 * marks a link, which opens a confirm dialog, and the dialog confirms or cancels.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.cancel
import app.caltetor.erg.desktop.resources.links_copied
import app.caltetor.erg.desktop.resources.links_copy
import app.caltetor.erg.desktop.resources.links_created
import app.caltetor.erg.desktop.resources.links_done
import app.caltetor.erg.desktop.resources.links_ends
import app.caltetor.erg.desktop.resources.links_new
import app.caltetor.erg.desktop.resources.links_new_badge
import app.caltetor.erg.desktop.resources.links_none
import app.caltetor.erg.desktop.resources.links_qr
import app.caltetor.erg.desktop.resources.links_race_intro
import app.caltetor.erg.desktop.resources.links_regatta_intro
import app.caltetor.erg.desktop.resources.links_revoke
import app.caltetor.erg.desktop.resources.links_revoke_text
import app.caltetor.erg.desktop.resources.links_revoke_title
import app.caltetor.erg.desktop.resources.links_shown_once
import app.caltetor.erg.desktop.resources.links_title
import app.caltetor.erg.desktop.resources.loading
import app.caltetor.erg.desktop.resources.retry
import app.caltetor.proto.v1.erg.DisplayLink
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** The display links of race [raceId], as the race pane shows them. */
@Composable
fun RaceDisplayLinks(api: RegattaApi, raceId: String) {
    val connectivity = LocalConnectivity.current
    // The state is rebuilt only when api or raceId changes. Connectivity is not a key, so the
    // state keeps the connectivity value it was built with.
    val state = remember(api, raceId) { DisplayLinksState.forRace(api, raceId, connectivity) }
    DisplayLinksPanel(
        state,
        stringResource(Res.string.links_title),
        stringResource(Res.string.links_race_intro),
        stringResource(Res.string.links_created),
    )
}

/** The display links of regatta [regattaId], as the regatta pane shows them. */
@Composable
fun RegattaDisplayLinks(api: RegattaApi, regattaId: String) {
    val connectivity = LocalConnectivity.current
    // Keyed the same way as the race state: a different regattaId gives a fresh state and a new
    // first load.
    val state = remember(api, regattaId) { DisplayLinksState.forRegatta(api, regattaId, connectivity) }
    DisplayLinksPanel(
        state,
        stringResource(Res.string.links_title),
        stringResource(Res.string.links_regatta_intro),
        stringResource(Res.string.links_created),
    )
}

/**
 * Shared body of both link panes. The optional top slot is drawn first inside the panel, above the
 * intro. The panel renders whatever state.links, state.created, state.revoking and state.error
 * hold at the time.
 */
@Composable
internal fun DisplayLinksPanel(
    state: DisplayLinksState,
    title: String,
    intro: String,
    createdText: String,
    top: @Composable ColumnScope.() -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val online = LocalConnectivity.current.online
    // Keyed on state alone, so this first load runs once per state instance and not on every
    // recomposition.
    LaunchedEffect(state) { state.load() }
    // A load that failed is retried once connectivity comes back.
    LaunchedEffect(state, online) {
        // Runs whenever state or online changes. For example, if online goes from false to true
        // while links is Failed, one load starts; if links is Ready or Loading, nothing happens.
        if (online && state.links is Load.Failed) state.load()
    }
    Panel(title = title, actions = {
        SecondaryButton(stringResource(Res.string.links_new), {
            scope.launch { DisplayLinksCreateAction(state).invoke() }
        }, enabled = state.canChange, busy = state.busy && state.revoking == null)
    }) {
        top()
        MutedText(intro)
        state.created?.let { link ->
            CreatedLink(link, createdText, DisplayLinksDismissAction(state)::invoke)
        }
        when (val load = state.links) {
            Load.Loading -> Loading(stringResource(Res.string.loading))
            is Load.Failed -> Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) { ErrorLine(errorText(load.error)) }
                SecondaryButton(stringResource(Res.string.retry), {
                    // Retry calls the same load through an action object, on the user's click
                    // rather than on a connectivity change.
                    scope.launch { DisplayLinksLoadAction(state).invoke() }
                })
            }
            is Load.Ready -> if (load.value.isEmpty()) {
                MutedText(stringResource(Res.string.links_none))
            } else {
                Column {
                    load.value.forEach { link ->
                        TableRow {
                            Cell(stringResource(Res.string.links_ends, Dates.showInstant(link.expires_at)), 1f, true)
                            // Only the row whose id equals the just-created link's id gets the
                            // badge.
                            if (link.id == state.created?.id) {
                                Badge(stringResource(Res.string.links_new_badge),
                                    MaterialTheme.colorScheme.primary)
                            }
                            GhostButton(stringResource(Res.string.links_revoke), {
                                // This only marks the link on the state, which makes the confirm
                                // dialog below appear. Nothing is revoked until the user confirms.
                                state.askRevoke(link)
                            }, state.canChange, true)
                        }
                    }
                }
            }
        }
        // While a revoke is pending, state.error goes to the dialog instead, so it is never shown
        // in two places.
        if (state.revoking == null) state.error?.let { ErrorLine(errorText(it)) }
    }
    if (state.revoking != null) {
        // The dialog is placed outside the panel's content. It is visible exactly while
        // state.revoking is non-null, and cancel clears it through cancelRevoke.
        ConfirmDialog(
            title = stringResource(Res.string.links_revoke_title),
            text = stringResource(Res.string.links_revoke_text),
            confirm = stringResource(Res.string.links_revoke),
            cancel = stringResource(Res.string.cancel),
            onConfirm = { scope.launch { DisplayLinksConfirmRevokeAction(state).invoke() } },
            onCancel = state::cancelRevoke,
            busy = state.busy,
            error = state.error?.let { errorText(it) },
        )
    }
}

@Composable
private fun CreatedLink(link: DisplayLink, text: String, onDone: () -> Unit) {
    // Keyed on link.id, so a newly created link starts with the copied note hidden, even if the
    // previous link was copied.
    var copied by remember(link.id) { mutableStateOf(false) }
    val brand = MaterialTheme.colorScheme.primary
    Column(
        Modifier
            .fillMaxWidth()
            .clip(containerShape)
            .background(brand.copy(alpha = 0.08f))
            .border(1.dp, brand.copy(alpha = 0.4f), containerShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The link's QR code sits beside its text.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text, style = bodyStyle().copy(fontWeight = FontWeight.Medium))
                SelectionContainer {
                    Text(
                        link.url,
                        style = bodyStyle().copy(fontFamily = FontFamily.Monospace),
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
                MutedText(stringResource(Res.string.links_shown_once))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PrimaryButton(stringResource(Res.string.links_copy), {
                        // Stores the result of the copy, so a failed copy hides an earlier copied
                        // note instead of leaving it shown.
                        copied = copyToClipboard(link.url)
                    })
                    if (copied) MutedText(stringResource(Res.string.links_copied))
                    GhostButton(stringResource(Res.string.links_done), onDone)
                }
            }
            // Encodes the same URL that the text shows, at a fixed 168 dp.
            QrCode(link.url, size = 168.dp, description = stringResource(Res.string.links_qr))
        }
    }
}

/**
 * Copies [text] to the system clipboard; returns `false` when the clipboard
 * cannot be used.
 */
private fun copyToClipboard(text: String): Boolean = runCatching {
    // Any exception thrown here is caught by runCatching and becomes false, for example when AWT
    // runs headless. The null owner means no callback is made when another program replaces the
    // clipboard contents.
    Toolkit.getDefaultToolkit().systemClipboard
        .setContents(StringSelection(text), null)
}.isSuccess
