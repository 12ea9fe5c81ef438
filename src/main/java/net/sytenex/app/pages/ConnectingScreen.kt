/*
 * Shows a centered spinner and an "Authenticating..." title while login is pending. It adds the
 * caller's error text when loginError is non-null, and passes Cancel presses straight to onCancel.
 */
package net.sytenex.app.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own. The caller owns loginError, so changing it between null and a message
 * shows or hides the error block on recomposition.
 */
@Composable
fun ConnectingScreen(
    loginError: String?,
    modifier: Modifier = Modifier,
    onCancel: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(64.dp),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = 6.dp
        )
        Spacer(modifier = Modifier.height(32.dp))
        Text("Authenticating...", style = MaterialTheme.typography.titleLarge)
        // A null error hides all three error elements along with their spacers, so the layout
        // leaves no gap for them.
        if (loginError != null) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(loginError, color = Color.Red, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 32.dp))
            Spacer(modifier = Modifier.height(8.dp))
            // This line is only a label; nothing in this function starts or schedules another
            // attempt.
            Text("Retrying automatically...", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(modifier = Modifier.height(48.dp))
        // Uses the theme's error color so the cancel action stands apart from the primary-colored
        // spinner.
        Button(
            onClick = onCancel,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) {
            Text("Cancel")
        }
    }
}
