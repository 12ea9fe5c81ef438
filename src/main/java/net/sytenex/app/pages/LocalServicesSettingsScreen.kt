/*
 * Renders a settings page that reads the view model's settings state as Compose state and sends
 * every change back through updateSettings. Each control compares one field of the current state
 * with a fixed string or boolean to show its selection. On click, a control passes a copy of that
 * state with one field replaced, so the other settings keep their values. The screen holds no
 * state of its own, and Back only calls the supplied onBack callback.
 */
package net.sytenex.app.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.sytenex.app.viewmodel.NodeViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocalServicesSettingsScreen(viewModel: NodeViewModel, onBack: () -> Unit) {
    // collectAsState subscribes while this composable is in the composition, and each new value
    // triggers recomposition, which is how the selections below follow an update.
    val settingsState by viewModel.settingsState.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopAppBar(
            title = { Text("Settings") },
            navigationIcon = { TextButton(onClick = onBack) { Text("Back") } }
        )
        // Only the inner column is padded by 16 dp, so the app bar above spans the full width.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Тема
            Text("Theme", style = MaterialTheme.typography.titleMedium)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A theme button shows as selected only when theme equals "system", "dark" or
                // "light"; any other stored string leaves all three unselected.
                RadioButton(
                    selected = settingsState.theme == "system",
                    onClick = { viewModel.updateSettings(settingsState.copy(theme = "system")) }
                )
                Text("System")
                Spacer(modifier = Modifier.width(8.dp))
                RadioButton(
                    selected = settingsState.theme == "dark",
                    onClick = { viewModel.updateSettings(settingsState.copy(theme = "dark")) }
                )
                Text("Dark")
                Spacer(modifier = Modifier.width(8.dp))
                RadioButton(
                    selected = settingsState.theme == "light",
                    onClick = { viewModel.updateSettings(settingsState.copy(theme = "light")) }
                )
                Text("Light")
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Показать граф сети
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("Show Network Graph on Dashboard", style = MaterialTheme.typography.titleMedium)
                // The switch displays whatever the state holds and hands its new value to
                // onCheckedChange as it, so it visibly flips only after the view model publishes
                // the updated state.
                Switch(
                    checked = settingsState.showNetworkGraph,
                    onCheckedChange = { viewModel.updateSettings(settingsState.copy(showNetworkGraph = it)) }
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Язык
            Text("Language", style = MaterialTheme.typography.titleMedium)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The language group works like the theme group, with "en" and "ru" beside
                // "system"; an unmatched string selects no button here either.
                RadioButton(
                    selected = settingsState.language == "system",
                    onClick = { viewModel.updateSettings(settingsState.copy(language = "system")) }
                )
                Text("System")
                Spacer(modifier = Modifier.width(8.dp))
                RadioButton(
                    selected = settingsState.language == "en",
                    onClick = { viewModel.updateSettings(settingsState.copy(language = "en")) }
                )
                Text("EN")
                Spacer(modifier = Modifier.width(8.dp))
                RadioButton(
                    selected = settingsState.language == "ru",
                    onClick = { viewModel.updateSettings(settingsState.copy(language = "ru")) }
                )
                Text("RU")
            }
        }
    }
}
