package net.sytenex.app.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.sytenex.app.R
import net.sytenex.app.pages.LocalServicesSettingsScreen
import net.sytenex.app.viewmodel.AuthViewModel

/**
 * Theme, network graph and language ([LocalServicesSettingsScreen]), then the services this
 * device shares. A new language recreates the activity so that it applies.
 */
@Composable
fun SettingsScreen(
    files: Boolean,
    network: Boolean,
    viewModel: AuthViewModel,
    onChanged: (Boolean, Boolean) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val settings by viewModel.settingsState.collectAsState()
    val activity = LocalContext.current as? Activity
    val language = remember { settings.language }
    LaunchedEffect(settings.language) { if (settings.language != language) activity?.recreate() }
    BackHandler(onBack = onBack)
    Column(modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) { LocalServicesSettingsScreen(viewModel, onBack) }
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.settings_shared_caps), style = MaterialTheme.typography.labelLarge)
            SharedSwitch(R.string.svc_files, R.string.settings_files_sub, files) { onChanged(it, network) }
            SharedSwitch(R.string.svc_network, R.string.settings_network_sub, network) { onChanged(files, it) }
        }
    }
}

@Composable
private fun SharedSwitch(title: Int, sub: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(sub), style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
fun UpdateDialog(
    version: Int,
    currentVersion: Int,
    downloading: Boolean,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.upd_available)) },
        text = { Text(stringResource(if (downloading) R.string.upd_downloading else R.string.upd_body, version, currentVersion)) },
        confirmButton = { Button(onClick = onUpdate, enabled = !downloading) { Text(stringResource(R.string.upd_install)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.upd_not_now)) } },
    )
}
