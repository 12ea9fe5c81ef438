/*
 * Confirms the create-folder dialog: the typed name is joined onto fileResponse.path, and the
 * folder is made either on the peer or on local disk. A non-null peerId selects the remote branch.
 * That branch sends a CreateDirectoryRequest and then a RequestEntries for the current path
 * through NativeNode, so the listing refreshes. Locally, File.mkdir makes the folder and
 * readLocalDir reloads the directory. Every click closes the dialog and clears the name, even when
 * the name is blank.
 */
package net.sytenex.app.pages.resources

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID
import net.sytenex.app.core.NativeNode
import net.sytenex.app.viewmodel.EntriesResponseData

class ConfirmCreateFolderButton(
    private val fileResponse: EntriesResponseData,
    private val peerId: String?,
    private val resourceId: String?,
    private val readLocalDir: (String) -> Unit,
    private val newFolderName: MutableState<String>,
    private val showCreateDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {

        TextButton(
            onClick = {
                if (newFolderName.value.isNotBlank()) {
                    val currentPath = fileResponse.path
                    // The separator is inferred from the path itself: any backslash means
                    // backslash-separated, so "C:\Data" gives "\" and "/sdcard/Docs" gives "/".
                    val separator = if (currentPath.contains("\\")) "\\" else "/"
                    // This avoids a doubled separator: "/sdcard/" and "/sdcard" both become
                    // "/sdcard/New" for the name "New".
                    val targetPath = if (currentPath.endsWith(separator)) "$currentPath${newFolderName.value}" else "$currentPath$separator${newFolderName.value}"
                    if (peerId != null) {
                        val reqId = UUID.randomUUID().toString()
                        // Only backslashes and double quotes are escaped before the path is
                        // spliced into the JSON text, so C:\a"b becomes C:\\a\"b.
                        val escapedPath = targetPath.replace("\\", "\\\\").replace("\"", "\\\"")
                        val createMsg =
                            "{\"cmd\":\"CreateDirectoryRequest\",\"data\":{\"request_id\":\"$reqId\", \"resource_id\":\"$resourceId\", \"path\":\"$escapedPath\"}}"
                        NativeNode.sendP2pMessage(peerId, createMsg)

                        // Refresh the listing of the current directory
                        val fetchId = UUID.randomUUID().toString()
                        val escapedCurrentPath = currentPath.replace("\\", "\\\\").replace("\"", "\\\"")
                        val fetchMsg =
                            "{\"cmd\":\"RequestEntries\",\"data\":{\"request_id\":\"$fetchId\", \"resource_id\":\"$resourceId\", \"path\":\"$escapedCurrentPath\"}}"
                        NativeNode.sendP2pMessage(peerId, fetchMsg)
                    } else {
                        val newDir = File(targetPath)
                        newDir.mkdir()
                        readLocalDir(currentPath)
                    }
                }
                showCreateDialog.value = false
                newFolderName.value = ""
            },
            content = {
                Text(text = "Create")
            }
        )

    }
}
