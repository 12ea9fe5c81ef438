/*
 * Hosts one Compose tree that picks the screen to show from the auth phase reported by
 * AuthViewModel. URIs from a share intent arrive through onCreate or, while the app is already
 * open, through onNewIntent. They are held in a Compose state field until a LaunchedEffect hands
 * them to the view model, once the phase allows it. In the authenticated phase, local UI state
 * chooses between settings, a peer's screen and the workspace, and settings win when both are set.
 * Whenever the view model exposes an update, an update dialog is drawn on top of the active
 * screen.
 */
package net.sytenex.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import net.sytenex.app.core.Locales
import net.sytenex.app.ui.PeerScreen
import net.sytenex.app.ui.LoadingScreen
import net.sytenex.app.ui.RestoreFailedScreen
import net.sytenex.app.ui.SettingsScreen
import net.sytenex.app.ui.UpdateDialog
import net.sytenex.app.ui.WizardScreen
import net.sytenex.app.ui.WorkspaceScreen
import net.sytenex.app.ui.theme.SyteNexTheme
import net.sytenex.app.viewmodel.AuthPhase
import net.sytenex.app.viewmodel.AuthViewModel

/**
 * Entry point. State-based navigation driven by the auth phase:
 *  - Checking: loading screen while the stored token is checked
 *  - RestoreFailed: retry or forget the stored session
 *  - NeedAuth: wizard (login / offline enter)
 *  - Authenticated: workspace with peer list, or a single peer's screen,
 *    or the settings overlay
 */
class MainActivity : ComponentActivity() {

    /**
     * URIs delivered by an incoming share intent. Held here until the
     * effect in [onCreate] hands them over to [AuthViewModel].
     */
    private val incomingShare = mutableStateOf<List<Uri>>(emptyList())

    /**
     * Locale hook: returns a context bound to the user-chosen UI language (if
     * any).
     */
    override fun attachBaseContext(newBase: android.content.Context) {
        // The context returned by Locales.wrap becomes the activity's base, so later resource
        // lookups such as stringResource in onCreate resolve through it.
        super.attachBaseContext(Locales.wrap(newBase))
    }

    // share arrives as a fresh intent delivery while the app is already open
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This replaces the list rather than appending to it. A second share that arrives before
        // the first is consumed overwrites it. Because the field is Compose state, the write
        // recomposes the tree and restarts the share effect with the new key.
        incomingShare.value = sharedUris(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Reads the launching intent, so a share that started the app enters the same path as one
        // delivered later.
        incomingShare.value = sharedUris(intent)
        setContent {
            SyteNexTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The activity scope keeps this view model, and its auth state, across
                    // recompositions and configuration changes.
                    val authVM: AuthViewModel = viewModel()
                    val ui by authVM.ui.collectAsState()
                    val node by authVM.node.collectAsState()
                    val peerLinks by authVM.peerLinks.collectAsState()
                    val shared by authVM.shared.collectAsState()
                    // When this value is non-null, the update dialog after the phase switch is
                    // drawn over whatever screen is active. Its install and dismiss callbacks go
                    // to the view model.
                    val update by authVM.update.collectAsState()
                    val relayRegion by authVM.turnRegion.collectAsState()
                    // Every screen gets this padding so its content stays clear of system bars and
                    // cutouts now that edge-to-edge is on.
                    val insets = Modifier.windowInsetsPadding(WindowInsets.safeDrawing)
                    val ctx = LocalContext.current
                    val pendingShare by authVM.pendingShare.collectAsState()
                    // bridge Activity (which receives the intent first) ->
                    // ViewModel; re-run whenever the share or the auth phase
                    // changes.
                    val share = incomingShare.value
                    val phase = ui.phase
                    // During Checking the URIs are left untouched, so the effect runs again when
                    // the phase settles. For example, a share that lands during Checking and is
                    // followed by Authenticated is enqueued at that point. Clearing the list
                    // changes the key again, and that rerun exits early on the empty list.
                    LaunchedEffect(share, phase) {
                        if (share.isEmpty()) return@LaunchedEffect
                        if (ui.phase == AuthPhase.Authenticated) {
                            authVM.enqueueShared(share)
                            incomingShare.value = emptyList()
                        } else if (ui.phase != AuthPhase.Checking) {
                            // wizard / restore failed: stash instead of
                            // losing the URIs
                            authVM.stashPendingShare(share)
                            incomingShare.value = emptyList()
                        }
                    }

                    // The name is taken from the global device_name setting, then Build.MODEL,
                    // then the localized default when the value is null or blank. Remembering on
                    // the fallback recomputes it only when that string changes.
                    val suggestedName = stringResource(R.string.common_default_device_name).let { fallback ->
                        remember(fallback) {
                            (Settings.Global.getString(ctx.contentResolver, "device_name") ?: Build.MODEL)
                                ?.takeIf { !it.isBlank() } ?: fallback
                        }
                    }
                    // Every AuthPhase case the activity handles has a branch here, and each branch
                    // swaps the whole screen.
                    when (ui.phase) {
                        AuthPhase.Checking -> LoadingScreen(insets)
                        AuthPhase.RestoreFailed -> RestoreFailedScreen(
                            email = ui.accountName,
                            error = ui.loginError,
                            busy = ui.isAuthenticating,
                            onRetry = authVM::checkStoredToken,
                            onForget = authVM::forgetSession,
                            modifier = insets,
                        )
                        AuthPhase.NeedAuth -> WizardScreen(
                            error = ui.loginError,
                            busy = ui.isAuthenticating,
                            suggestedDisplayName = suggestedName,
                            onLogin = { email, pass, guest, onSuccess -> authVM.login(email, pass, guest, onSuccess) },
                            onOfflineEnter = authVM::enterWorkspace,
                            modifier = insets,
                        )
                        AuthPhase.Authenticated -> {
                            // This is plain remember, not rememberSaveable like showSettings, so a
                            // configuration change drops the selection and returns to the
                            // workspace while the settings overlay survives. Both states live
                            // inside this branch, so leaving Authenticated resets them.
                            var selectedPeerId by remember { mutableStateOf<String?>(null) }
                            var showSettings by rememberSaveable { mutableStateOf(false) }
                            // The lookup is by id on each recomposition. If the selected peer
                            // disappears from node.peers, this becomes null and the workspace
                            // shows again without clearing selectedPeerId.
                            val selected = node.peers.firstOrNull { it.id == selectedPeerId }
                            when {
                                // settings overlay (shared-services toggles)
                                showSettings -> SettingsScreen(
                                    shared.files,
                                    shared.network,
                                    authVM,
                                    onChanged = authVM::setSharedServices,
                                    onBack = { showSettings = false },
                                    modifier = insets,
                                )
                                // The peer screen shows only while the settings overlay is closed.
                                // onBack clears the id, which falls through to the workspace. In
                                // the workspace call below, a pending share count of 0 is passed
                                // as null and a count of 3 as 3.
                                selected != null -> PeerScreen(
                                    peer = selected,
                                    authViewModel = authVM,
                                    onBack = { selectedPeerId = null },
                                    modifier = insets,
                                )
                                else -> WorkspaceScreen(
                                    accountName = ui.accountName,
                                    online = node.connected,
                                    relayRegion = relayRegion,
                                    peers = node.peers,
                                    peerLinks = peerLinks,
                                    pendingSharedCount = pendingShare.size.takeIf { it > 0 },
                                    onClearPendingShare = authVM::clearPendingShare,
                                    onPickPeer = { selectedPeerId = it.id },
                                    onOpenSettings = { showSettings = true },
                                    onLogout = authVM::logout,
                                    modifier = insets,
                                )
                            }
                        }
                    }
                    // in-app update prompt
                    update?.let { upd ->
                        UpdateDialog(
                            version = upd.version,
                            currentVersion = upd.currentVersion,
                            downloading = upd.downloading,
                            onUpdate = authVM::installUpdate,
                            onDismiss = authVM::dismissUpdate,
                        )
                    }
                }
            }
        }
    }
}
