/*
 * Builds the Compose content of one sync diff card from a single SyncDiffItem. It shows an icon
 * chosen by which of the local and remote states are present, the folder and path text, the peer
 * name, and a full-width button whose color follows the item's action. Tapping the button sets a
 * remembered actionExpanded flag, which opens a DropdownMenu hosting SyncFolderItemMenu. The menu
 * gets the shared diffItems state and a setter for the flag, and dismissing the menu sets the flag
 * back to false.
 */
package net.sytenex.app.pages.resources

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import net.sytenex.app.core.SyncAction
import net.sytenex.app.core.SyncDiffItem

/**
 * Per-item card content for the sync folder diff list.
 *
 * Shows:
 *  - Row 1: [state icon] [folder name] relative path (HTML bold)
 *  - Row 2: Peer: name
 *  - Row 3: Full-width outlined button; tap to open a menu of actions
 */
class SyncFolderItemContent(
    private val item: SyncDiffItem,
    private val diffItems: MutableState<List<SyncDiffItem>>
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called inside a Column's content
     * lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Row 1: state icon + folder name + relative path
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The first matching branch wins. Both states non-null gives the sync icon, and
                // only a local state gives the new icon. Everything else, including a remote-only
                // item and one with both states null, falls to the download icon.
                val icon = when {
                    item.localState != null && item.remoteState != null -> "🔄"
                    item.localState != null -> "🆕"
                    else -> "⬇️"
                }
                Text(
                    text = icon,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The folder name is put in brackets inside b tags, and the whole string then
                // passes through withoutBoldTags before Text receives it.
                Text(
                    text = "<b>[${item.folderName}]</b> ${item.relativePath}".withoutBoldTags(),
                    style = MaterialTheme.typography.bodyLarge
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Row 2: peer name
            Text(
                text = "Peer: ${item.peerName}",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Row 3: action button with dropdown menu
            var actionExpanded by remember { mutableStateOf(false) }

            // actionExpanded is held by remember, so it survives recomposition of this card and
            // starts false on first composition; the TopStart box is the parent the dropdown is
            // laid out against.
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(
                    onClick = { actionExpanded = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = when (item.action) {
                            // Push and Pull use the theme's primary color and the two delete
                            // actions use its error color. Any other action value is tinted gray.
                            SyncAction.Push, SyncAction.Pull ->
                                MaterialTheme.colorScheme.primary
                            SyncAction.DeleteLocal, SyncAction.DeleteRemote ->
                                MaterialTheme.colorScheme.error
                            else -> Color.Gray
                        }
                    )
                ) {
                    // The button's label comes from OutlinedButtonLabel, called with the same
                    // item.
                    OutlinedButtonLabel(item)
                }

                DropdownMenu(
                    expanded = actionExpanded,
                    onDismissRequest = { actionExpanded = false }
                ) {
                    // setExpanded lets the menu write actionExpanded directly, so it can close the
                    // dropdown without going through onDismissRequest.
                    SyncFolderItemMenu(
                        item = item,
                        diffItems = diffItems,
                        setExpanded = { actionExpanded = it }
                    )
                }
            }
        }
    }
}
