/*
 * Acts on a tap on a listing entry. A directory is opened by appending its full path to
 * navigationHistory and requesting its contents, from the peer as a JSON message or locally
 * through readLocalDir. A file is remembered in pendingDownloadEntry, and then the download
 * launcher starts with the file name as its input.
 */
package net.sytenex.app.pages.resources

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.util.UUID

import net.sytenex.app.core.NativeNode
import net.sytenex.app.viewmodel.EntriesResponseData
import net.sytenex.app.viewmodel.NodeFileEntry

internal class FileManagerOpenAction(
    private val entry: NodeFileEntry,
    private val fileResponse: EntriesResponseData,
    private val navigationHistory: SnapshotStateList<String>,
    private val peerId: String?,
    private val resourceId: String,
    private val readLocalDir: (String) -> Unit,
    private val launcherDownload: ManagedActivityResultLauncher<String, Uri>,
    private val pendingDownloadEntry: MutableState<NodeFileEntry?>,
) {
    operator fun invoke() {
                if (entry.isDirectory) {
                    val currentPathStr = fileResponse.path
                    // Uses the same separator rule as the delete path: any backslash means "\",
                    // otherwise "/".
                    val delim = if (!currentPathStr.contains("\\")) "/" else "\\"
                    val newPath =
                        if (currentPathStr.endsWith(delim)) "$currentPathStr${entry.name}" else "$currentPathStr$delim${entry.name}"
                    // The path is pushed before its listing arrives, so history already points at
                    // the directory being loaded.
                    navigationHistory.add(newPath)

                    if (peerId != null) {
                        val reqId = UUID.randomUUID().toString()
                        // Backslashes are escaped before quotes to keep the path a valid JSON
                        // string.
                        val cmd =
                            """{"cmd":"RequestEntries","data":{"request_id":"$reqId", "resource_id":"$resourceId", "path":"${
                                newPath.replace("\\", "\\\\").replace("\"", "\\\"")
                            }"}}"""
                        NativeNode.sendP2pMessage(peerId, cmd)
                    } else {
                        readLocalDir(newPath)
                    }
                } else {
                    // Set before launch so that code handling the launcher's result can tell which
                    // entry the returned Uri belongs to.
                    pendingDownloadEntry.value = entry
                    launcherDownload.launch(entry.name)
                }
    }
}
