/*
 * Handles a tap on a listing entry: a directory is opened, and anything else starts a download.
 * Opening appends the child path to navigationHistory, which NavigationPathRow's Back later pops.
 * It then fetches the listing from the peer with RequestEntries, or from disk through
 * readLocalDir.
 */
package net.sytenex.app.pages.resources

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.sytenex.app.core.NativeNode
import net.sytenex.app.viewmodel.EntriesResponseData
import net.sytenex.app.viewmodel.NodeFileEntry

class OpenEntryAction(
    private val entry: NodeFileEntry,
    private val fileResponse: EntriesResponseData,
    private val navigationHistory: SnapshotStateList<String>,
    private val peerId: String?,
    private val resourceId: String?,
    private val readLocalDir: (String) -> Unit,
    private val launcherDownload: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingDownloadEntry: MutableState<NodeFileEntry?>
) : () -> Unit {
    override fun invoke() {
        if (entry.isDirectory) {
            val currentPath = fileResponse.path
            val separator = if (currentPath.contains("\\")) "\\" else "/"
            // This uses the same joining rule as the create and delete actions: "/data" and "docs"
            // give "/data/docs", and so does "/data/" with "docs".
            val newPath = if (currentPath.endsWith(separator)) "$currentPath${entry.name}" else "$currentPath$separator${entry.name}"
            // The path is pushed before the request is sent, so the history already names the
            // directory whose entries are awaited.
            navigationHistory.add(newPath)
            if (peerId != null) {
                val reqId = java.util.UUID.randomUUID().toString()
                // Properly escape backslashes for JSON if needed
                val escapedPath = newPath.replace("\\", "\\\\").replace("\"", "\\\"")
                val requestEntriesMsg =
                    "{\"cmd\":\"RequestEntries\",\"data\":{\"request_id\":\"$reqId\", \"resource_id\":\"$resourceId\", \"path\":\"$escapedPath\"}}"
                NativeNode.sendP2pMessage(peerId, requestEntriesMsg)
            } else {
                readLocalDir(newPath)
            }
        } else {
            // Remember the file to download and open the SAF file picker
            pendingDownloadEntry.value = entry
            // The entry name is passed as the launcher's String input.
            launcherDownload.launch(entry.name)
        }
    }
}
