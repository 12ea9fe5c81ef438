/*
 * Renders one entry of a directory listing as a tile: a folder or document glyph, the name (bold
 * and primary-coloured for directories, cut to two lines) and a delete button. Deleting joins the
 * listing's path with the entry name. With a peer, it sends a delete message and then a request to
 * list the same directory again. Without a peer, it deletes on the local file system and reloads
 * the directory through readLocalDir.
 */
package net.sytenex.app.pages.resources

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.io.File
import java.util.UUID

import net.sytenex.app.core.NativeNode
import net.sytenex.app.viewmodel.EntriesResponseData
import net.sytenex.app.viewmodel.NodeFileEntry

internal class FileManagerEntryItem(
    private val entry: NodeFileEntry,
    private val fileResponse: EntriesResponseData,
    private val peerId: String?,
    private val resourceId: String,
    private val readLocalDir: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(8.dp).fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(if (entry.isDirectory) "📁" else "📄", style = MaterialTheme.typography.displaySmall)
            Spacer(Modifier.height(8.dp))
            Text(entry.name, color = if (entry.isDirectory) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, fontWeight = if (entry.isDirectory) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodySmall)

            // Keyed on every captured value, so the click handler is rebuilt whenever the entry,
            // listing or peer changes and never deletes a stale path.
            val onDeleteClick =
                remember(fileResponse, entry, peerId, resourceId, readLocalDir) {
                    fun() {
                        val currentPathStr = fileResponse.path
                        // A path holding any backslash is treated as Windows-style: "C:\data"
                        // gives "\", while "/sdcard" gives "/".
                        val delim = if (!currentPathStr.contains("\\")) "/" else "\\"
                        // Avoids a doubled separator: "/sdcard/" plus "a.txt" and "/sdcard" plus
                        // "a.txt" both give "/sdcard/a.txt".
                        val targetPath =
                            if (currentPathStr.endsWith(delim)) "$currentPathStr${entry.name}" else "$currentPathStr$delim${entry.name}"

                        if (peerId != null) {
                            val reqId = UUID.randomUUID().toString()
                            val cmd =
                                """{"cmd":"DeleteEntryRequest","data":{"request_id":"$reqId", "resource_id":"$resourceId", "path":"${targetPath.replace("\\", "\\\\").replace("\"", "\\\"")}"}}"""
                            NativeNode.sendP2pMessage(peerId, cmd)

                            // A separate request id is used for the relisting. It is sent after
                            // the delete so the peer returns the directory without the removed
                            // entry.
                            val reqIdLst = UUID.randomUUID().toString()
                            val cmdLst =
                                """{"cmd":"RequestEntries","data":{"request_id":"$reqIdLst", "resource_id":"$resourceId", "path":"${currentPathStr.replace("\\", "\\\\").replace("\"", "\\\"")}"}}"""
                            NativeNode.sendP2pMessage(peerId, cmdLst)
                        } else {
                            // deleteRecursively also removes a directory's whole contents.
                            File(targetPath).deleteRecursively()
                            // Reloads the directory that was shown, not the deleted target.
                            readLocalDir(currentPathStr)
                        }
                    }
                }

            IconButton(onClick = onDeleteClick, modifier = Modifier.size(24.dp).align(Alignment.End)) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        }
    }
}
