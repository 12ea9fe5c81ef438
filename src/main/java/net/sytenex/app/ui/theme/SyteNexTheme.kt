/*
 * Wraps content in a Material 3 theme whose light or dark scheme follows the theme setting of the
 * current owner's AuthViewModel; since the setting is collected as state, a change through
 * updateSettings recomposes the theme at once.
 */
package net.sytenex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import net.sytenex.app.viewmodel.AuthViewModel

/** Material colours in the stored theme: "dark", "light", or the system's for "system". */
@Composable
fun SyteNexTheme(content: @Composable () -> Unit) {
    val settings by viewModel<AuthViewModel>().settingsState.collectAsState()
    // Any other value, including the stored default "system", follows the device's own dark
    // setting.
    val dark = when (settings.theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme(), content = content)
}
