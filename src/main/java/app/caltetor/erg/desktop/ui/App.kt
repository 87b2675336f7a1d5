/*
 * Decides which top-level screen the desktop client shows, and lays out the sign-in and
 * outdated-version screens. ErgDesktopApp loads the saved theme, collects the repository's auth
 * state and outdated flag, starts session setup once, and then picks the outdated screen, the
 * sign-in screen or the shell. An update dialog can be drawn over any of them. SignIn holds the
 * loading, error and browser-step state, which the password callback and the browser action write
 * and BrowserSignInFooter renders. OutdatedScreen stacks the blocking message, an injected update
 * slot and an optional sign-out button.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.caltetor.core.auth.AuthSession
import app.caltetor.core.auth.AuthState
import app.caltetor.core.design.LoginScreen
import app.caltetor.core.design.CaltetorTheme
import app.caltetor.core.network.ApiException
import app.caltetor.erg.desktop.auth.BrowserSignIn
import app.caltetor.erg.desktop.auth.BrowserSignInResult
import app.caltetor.erg.desktop.auth.CallbackPages
import app.caltetor.erg.desktop.auth.Page
import app.caltetor.erg.desktop.cache.ScheduleCache
import app.caltetor.erg.desktop.chain.ResultStore
import app.caltetor.erg.desktop.resources.Res
import app.caltetor.erg.desktop.resources.app_name
import app.caltetor.erg.desktop.resources.callback_denied_text
import app.caltetor.erg.desktop.resources.callback_denied_title
import app.caltetor.erg.desktop.resources.callback_failed_text
import app.caltetor.erg.desktop.resources.callback_failed_title
import app.caltetor.erg.desktop.resources.callback_foreign_text
import app.caltetor.erg.desktop.resources.callback_foreign_title
import app.caltetor.erg.desktop.resources.callback_signed_in_text
import app.caltetor.erg.desktop.resources.callback_signed_in_title
import app.caltetor.erg.desktop.resources.cancel
import app.caltetor.erg.desktop.resources.login_browser
import app.caltetor.erg.desktop.resources.login_browser_denied
import app.caltetor.erg.desktop.resources.login_browser_failed
import app.caltetor.erg.desktop.resources.login_browser_hint
import app.caltetor.erg.desktop.resources.login_browser_open_by_hand
import app.caltetor.erg.desktop.resources.login_browser_refused
import app.caltetor.erg.desktop.resources.login_browser_signing_in
import app.caltetor.erg.desktop.resources.login_browser_timeout
import app.caltetor.erg.desktop.resources.login_browser_waiting
import app.caltetor.erg.desktop.resources.login_failed
import app.caltetor.erg.desktop.resources.login_offline
import app.caltetor.erg.desktop.resources.outdated_body
import app.caltetor.erg.desktop.resources.outdated_installed
import app.caltetor.erg.desktop.resources.outdated_sign_out
import app.caltetor.erg.desktop.resources.outdated_title
import app.caltetor.erg.desktop.update.RaceActivity
import app.caltetor.erg.desktop.update.Updater
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.prefs.Preferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

/**
 * Passed as client to every browser sign-in.
 */
const val CLIENT_TAG = "erg_desktop"

// Root of the desktop client. An outdated app version outranks auth.

@Composable
fun ErgDesktopApp(
    session: AuthSession,
    cache: ScheduleCache?,
    results: ResultStore?,
    updater: Updater,
    raceActivity: RaceActivity,
    onQuit: () -> Unit,
) {
    // The theme choice is kept in the user preferences.
    val prefs = remember { Preferences.userRoot().node("app/caltetor/erg") }
    // The stored theme is read only once, when this composable first enters composition, and
    // defaults to dark when no "dark" key exists. Later changes are written back by onToggleTheme,
    // and a failed write is swallowed by runCatching.
    val dark = remember { mutableStateOf(prefs.getBoolean("dark", true)) }
    CaltetorTheme(dark = dark.value) {
        // Collecting both repository flows makes this composable recompose whenever auth state or
        // the outdated flag changes, which re-runs the screen choice below.
        val state by session.repository.state.collectAsState()
        val outdated by session.repository.appOutdated.collectAsState()
        // The Unit key makes initSession run once, when this composable enters composition, rather
        // than on every recomposition. It is cancelled if ErgDesktopApp leaves composition.
        LaunchedEffect(Unit) {
            initSession(session)
        }
        // This scope is tied to the composition, so sign-out coroutines launched from click
        // callbacks are cancelled when the app root is disposed.
        val scope = rememberCoroutineScope()
        // The update dialog, opened from the outdated screen or from the shell.
        val showUpdate = remember { mutableStateOf(false) }
        // Races currently in progress.
        val runningRaces by raceActivity.running.collectAsState()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Branch order matters. The outdated flag is tested first, so while it is true neither
            // sign-in nor the shell is shown. Any auth state other than LoggedOut falls through to
            // Shell.
            when {
                // Outdated outranks auth: it blocks before sign-in and after.
                outdated ->
                    OutdatedScreen(
                        version = session.clientVersion.appVersion,
                        // A signed-in user can sign out from the blocking screen.
                        onSignOut =
                            if (state is AuthState.LoggedIn) {
                                { scope.launch { signOut(session) } }
                            } else {
                                // A null callback tells OutdatedScreen to hide the sign-out button
                                // for a user who is not signed in.
                                null
                            },
                    ) {
                        // This trailing lambda fills OutdatedScreen's update slot. Its callback
                        // only sets showUpdate, and the dialog below then appears.
                        OutdatedUpdate(updater) { showUpdate.value = true }
                    }
                state is AuthState.LoggedOut -> SignIn(session)
                else ->
                    Shell(
                        session = session,
                        cache = cache,
                        results = results,
                        updater = updater,
                        raceActivity = raceActivity,
                        dark = dark.value,
                        onOpenUpdate = { showUpdate.value = true },
                        onToggleTheme = {
                            dark.value = !dark.value
                            runCatching { prefs.putBoolean("dark", dark.value) }
                        },
                        onSignOut = { scope.launch { logOut(session) } },
                    )
            }
        }
        // The dialog is emitted after the Surface, so it sits over whichever screen is active.
        // raceRunning is true when RaceActivity reports at least one running race.
        if (showUpdate.value) {
            UpdateDialog(
                updater = updater,
                raceRunning = runningRaces.isNotEmpty(),
                onDismiss = { showUpdate.value = false },
                onQuit = onQuit,
            )
        }
    }
}

/**
 * Sign-in screen: password login plus sign-in through a browser.
 */
@Composable
private fun SignIn(session: AuthSession) {
    // These states survive recomposition but are reset whenever SignIn leaves composition and
    // later returns.
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Null means no browser sign-in is in flight, so the footer shows the start button. Otherwise
    // the footer shows the current step.
    val browser = remember { mutableStateOf<BrowserStep?>(null) }
    // The job of the current browser attempt is kept so that Cancel can stop it.
    val browserJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    // One flow instance serves every attempt for this session.
    val signIn = remember(session) { BrowserSignIn(baseUrl = session.baseUrl, client = CLIENT_TAG) }

    // Cancels any running browser sign-in and starts a new one.
    val startBrowser = remember(session) { StartBrowserAction(scope, browserJob, error, signIn, browser, session) }

    // Centered with a capped width.
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.Center,
    ) {
        // The login content is capped at 440dp wide and centered as a block by the outer box,
        // while its own children align to the top start.
        Box(Modifier.widthIn(max = 440.dp), contentAlignment = Alignment.TopStart) {
            // The browser button is disabled while a password login is loading. signInWithPassword
            // receives the isLoading and error states, so it can update what LoginScreen shows.
            LoginScreen(
                appName = stringResource(Res.string.app_name),
                isLoading = isLoading.value,
                error = error.value,
                footer = {
                    BrowserSignInFooter(
                        step = browser.value,
                        enabled = !isLoading.value,
                        onStart = startBrowser,
                        onCancel = {
                            browserJob.value?.cancel()
                            browser.value = null
                        },
                    )
                },
                onSignIn = { email, password ->
                    scope.launch { signInWithPassword(session, email, password, isLoading, error) }
                },
            )
        }
    }
}

/**
 * Everything below the password fields: a button to sign in with a browser, and the
 * progress that replaces it while a sign-in is in flight. If the browser could not be
 * opened, the URL is shown as selectable text.
 */
@Composable
private fun BrowserSignInFooter(
    step: BrowserStep?,
    enabled: Boolean,
    onStart: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null step shows the start button and hint. Opening and Exchanging both show a spinner.
        // Waiting shows the waiting text, the URL when needed, and Cancel.
        when (step) {
            null -> {
                SecondaryButton(stringResource(Res.string.login_browser), onStart, enabled = enabled)
                MutedText(stringResource(Res.string.login_browser_hint))
            }
            BrowserStep.Opening, BrowserStep.Exchanging ->
                Loading(stringResource(Res.string.login_browser_signing_in))
            is BrowserStep.Waiting -> {
                Text(
                    stringResource(Res.string.login_browser_waiting),
                    textAlign = TextAlign.Center,
                    style = bodyStyle(),
                )
                // When opened is false the browser could not be launched, so the URL is shown
                // inside a SelectionContainer, where the user can copy it and open it by hand.
                if (!step.opened) {
                    MutedText(stringResource(Res.string.login_browser_open_by_hand))
                    SelectionContainer {
                        Text(
                            step.url,
                            style = smallStyle(),
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
                // onCancel cancels browserJob and sets the step back to null, which brings the
                // start button back on the next recomposition.
                GhostButton(stringResource(Res.string.cancel), onCancel)
            }
        }
    }
}

/**
 * The blocking screen for an app version the server no longer supports. Offers to sign
 * out when a user is signed in.
 */
@Composable
private fun OutdatedScreen(
    version: String,
    onSignOut: (() -> Unit)?,
    update: @Composable () -> Unit,
) {
    // The outer column fills the screen and centers its children vertically, with 12dp between
    // them.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(Res.string.app_name), style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
        // The message block is capped at 520dp, so long text wraps instead of stretching across
        // wide windows.
        Column(Modifier.widthIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The semantics heading marks this title as a heading for accessibility services.
            Text(
                stringResource(Res.string.outdated_title),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { heading() },
            )
            Text(stringResource(Res.string.outdated_body), textAlign = TextAlign.Center, style = bodyStyle())
            // The caller's update content is placed between the explanation and the sign-out
            // button.
            update()
            if (onSignOut != null) {
                SecondaryButton(stringResource(Res.string.outdated_sign_out), onSignOut)
            }
            // The installed version string is formatted into the outdated_installed resource as
            // its argument.
            MutedText(stringResource(Res.string.outdated_installed, version))
        }
    }
}
