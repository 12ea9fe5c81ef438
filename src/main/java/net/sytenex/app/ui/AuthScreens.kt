package net.sytenex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import net.sytenex.app.R
import net.sytenex.app.pages.ConnectingScreen

@Composable
fun LoadingScreen(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Text(stringResource(R.string.ws_restoring), Modifier.padding(16.dp))
    }
}

@Composable
fun RestoreFailedScreen(
    email: String?,
    error: String?,
    busy: Boolean,
    onRetry: () -> Unit,
    onForget: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        Text(stringResource(R.string.ws_still_signed_in_as, email ?: ""), style = MaterialTheme.typography.titleMedium)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (busy) CircularProgressIndicator()
        Button(onClick = onRetry, enabled = !busy) { Text(stringResource(R.string.ws_try_again)) }
        TextButton(onClick = onForget, enabled = !busy) { Text(stringResource(R.string.ws_sign_in_elsewhere)) }
    }
}

private enum class WizardStep { Welcome, SignIn, NameDevice }

/**
 * Welcome, then sign in (account or guest), then name this device and open the workspace.
 * While a sign-in runs, [ConnectingScreen] shows; its Cancel returns to the form and the answer
 * of that attempt is ignored.
 */
@Composable
fun WizardScreen(
    error: String?,
    busy: Boolean,
    suggestedDisplayName: String,
    onLogin: (String, String, Boolean, () -> Unit) -> Unit,
    onOfflineEnter: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var step by rememberSaveable { mutableStateOf(WizardStep.Welcome) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var showPassword by rememberSaveable { mutableStateOf(false) }
    var attempt by rememberSaveable { mutableStateOf(0) }
    var cancelled by rememberSaveable { mutableStateOf(-1) }
    var deviceName by rememberSaveable(suggestedDisplayName) { mutableStateOf(suggestedDisplayName) }

    if (busy && cancelled != attempt) {
        ConnectingScreen(loginError = null, modifier = modifier, onCancel = { cancelled = attempt })
        return
    }
    fun signIn(guest: Boolean) {
        val mine = ++attempt
        onLogin(email, password, guest) { if (cancelled != mine) step = WizardStep.NameDevice }
    }
    Column(
        modifier.fillMaxSize().padding(24.dp),
        Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        Alignment.CenterHorizontally,
    ) {
        when (step) {
            WizardStep.Welcome -> {
                Text(stringResource(R.string.wiz_welcome), style = MaterialTheme.typography.headlineMedium)
                Text(stringResource(R.string.wiz_pitch))
                Button(onClick = { step = WizardStep.SignIn }) { Text(stringResource(R.string.wiz_get_started)) }
            }
            WizardStep.SignIn -> {
                Text(stringResource(R.string.wiz_sign_in_title), style = MaterialTheme.typography.headlineMedium)
                Text(stringResource(R.string.wiz_sign_in_sub))
                OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.wiz_login)) }, singleLine = true)
                OutlinedTextField(
                    password, { password = it }, Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.wiz_password)) },
                    singleLine = true,
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        TextButton(onClick = { showPassword = !showPassword }) {
                            Text(stringResource(if (showPassword) R.string.pw_hide else R.string.pw_show))
                        }
                    },
                )
                Button(onClick = { signIn(false) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.wiz_continue)) }
                OutlinedButton(onClick = { signIn(true) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.wiz_continue_guest)) }
                TextButton(onClick = { step = WizardStep.Welcome }) { Text(stringResource(R.string.wiz_back)) }
            }
            WizardStep.NameDevice -> {
                Text(stringResource(R.string.wiz_name_device), style = MaterialTheme.typography.headlineMedium)
                Text(stringResource(R.string.wiz_name_device_sub))
                OutlinedTextField(deviceName, { deviceName = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.wiz_device_name)) }, singleLine = true)
                Button(onClick = { onOfflineEnter(deviceName.trim()) }, enabled = deviceName.isNotBlank()) {
                    Text(stringResource(R.string.wiz_open_workspace))
                }
            }
        }
        if (step != WizardStep.NameDevice && error != null) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Text(error, color = MaterialTheme.colorScheme.error) }
        }
    }
}
