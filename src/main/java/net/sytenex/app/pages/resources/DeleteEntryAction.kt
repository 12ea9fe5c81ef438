/*
 * Deletes one entry, addressed as the listed path plus the entry's name, and then reloads the
 * listing of the directory that held it. With a peerId, it sends a DeleteEntryRequest and then a
 * RequestEntries for the current path through NativeNode. Otherwise it removes the target locally
 * with deleteRecursively, so a directory goes with its contents, and calls readLocalDir on the
 * current path.
 */
package net.sytenex.app.pages.resources

import java.io.File
import net.sytenex.app.core.NativeNode
import net.sytenex.app.viewmodel.EntriesResponseData
import net.sytenex.app.viewmodel.NodeFileEntry

/**
 * Because it is a () -> Unit, an instance can be passed directly wherever a no-argument callback
 * is expected.
 */
class DeleteEntryAction(
    private val fileResponse: EntriesResponseData,
    private val entry: NodeFileEntry,
    private val peerId: String?,
    private val resourceId: String?,
    private val readLocalDir: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        val currentPath = fileResponse.path
        val separator = if (currentPath.contains("\\")) "\\" else "/"
        val targetPath = if (currentPath.endsWith(separator)) "$currentPath${entry.name}" else "$currentPath$separator${entry.name}"
        if (peerId != null) {
            val reqId = java.util.UUID.randomUUID().toString()
            val escapedPath = targetPath.replace("\\", "\\\\").replace("\"", "\\\"")
            val deleteMsg =
                "{\"cmd\":\"DeleteEntryRequest\",\"data\":{\"request_id\":\"$reqId\", \"resource_id\":\"$resourceId\", \"path\":\"$escapedPath\"}}"
            NativeNode.sendP2pMessage(peerId, deleteMsg)

            val fetchId = java.util.UUID.randomUUID().toString()
            val escapedCurrentPath = currentPath.replace("\\", "\\\\").replace("\"", "\\\"")
            val fetchMsg =
                "{\"cmd\":\"RequestEntries\",\"data\":{\"request_id\":\"$fetchId\", \"resource_id\":\"$resourceId\", \"path\":\"$escapedCurrentPath\"}}"
            NativeNode.sendP2pMessage(peerId, fetchMsg)
        } else {
            val file = File(targetPath)
            file.deleteRecursively()
            readLocalDir(currentPath)
        }
    }
}
