/*
 * Draws a row with an optional Back button and the path of the directory currently listed.
 * navigationHistory acts as a stack of visited paths whose last element is the directory being
 * viewed. Back pops that element and loads the new top, either through a RequestEntries message to
 * the peer or through readLocalDir for local browsing. The label reads fileResponse.path rather
 * than the history, so it changes only once the new listing arrives.
 */
package net.sytenex.app.pages.resources

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.sytenex.app.core.NativeNode
import net.sytenex.app.viewmodel.EntriesResponseData

class NavigationPathRow(
    private val navigationHistory: SnapshotStateList<String>,
    private val peerId: String?,
    private val resourceId: String?,
    private val readLocalDir: (String) -> Unit,
    private val fileResponse: EntriesResponseData
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = {

                if (navigationHistory.size > 1) {
                    Button(
                        onClick = {
                            navigationHistory.removeLast()
                            val parentPath = navigationHistory.last()
                            if (peerId != null) {
                                val reqId = java.util.UUID.randomUUID().toString()
                                // The parent path gets the same backslash and quote escaping as
                                // the other messages before it goes into the JSON string.
                                val escapedParent = parentPath.replace("\\", "\\\\").replace("\"", "\\\"")
                                val requestEntriesMsg =
                                    "{\"cmd\":\"RequestEntries\",\"data\":{\"request_id\":\"$reqId\", \"resource_id\":\"$resourceId\", \"path\":\"$escapedParent\"}}"
                                NativeNode.sendP2pMessage(peerId, requestEntriesMsg)
                            } else {
                                readLocalDir(parentPath)
                            }
                        },
                        modifier = Modifier
                            .height(32.dp)
                            .padding(end = 8.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                        content = {
                            Text(text = "Back")
                        }
                    )
                }

                Text(
                    text = "Path: ${fileResponse.path}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

            }
        )
    }
}
