/*
 * Compares the files in locally configured sync folders with the file lists that peers report,
 * labels each difference with an action under the chosen policy, and carries those actions out. A
 * refresh effect scans local folders and sends a SyncStateRequest to one peer or to all peers. The
 * replies arrive in nodeState.syncFolderStates, and a second effect joins them with a fresh local
 * scan through SyncManager.computeDiff, then labels the results with applyPolicy. The diffItems
 * state is shared by the list, by each DiffItemRow and by the sync effect, which turns each item
 * into an upload, a download request, a local delete or a remote delete request. resolveInFolder
 * keeps file paths inside their folder, and getRemoteResId finds the peer's matching resource id.
 */
package net.sytenex.app.pages.resources

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.sytenex.app.core.NativeNode
import net.sytenex.app.core.SyncAction
import net.sytenex.app.core.SyncDiffItem
import net.sytenex.app.core.SyncManager
import net.sytenex.app.viewmodel.NodeState
import net.sytenex.app.viewmodel.NodeViewModel
import net.sytenex.app.viewmodel.PeerNode
import net.sytenex.app.viewmodel.SyncFileInfo
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun SyncFolderScreen(
    peerId: String?,
    resourceId: String,
    nodeState: NodeState,
    viewModel: NodeViewModel,
    triggerRefresh: Int,
    triggerSync: Int,
    modifier: Modifier = Modifier
) {
    // The order matters: applyPolicy switches on these positions (0 manual, 1 local source, 2
    // remote source, 3 two-way), and the dropdown stores the picked index directly.
    val policies = listOf("Manual Mode", "This Device is Source", "Remote Device is Source", "Two-way Sync")

    val initialPolicy = remember(nodeState.localResources, resourceId) {
        val currentResource = nodeState.localResources.find { it.id == resourceId }
        // The stored policy is a string property. A missing resource or property gives "0", text
        // that is not a number falls back to 0, and "2" becomes 2.
        val defaultPolicyStr = currentResource?.properties?.get("default_policy") ?: "0"
        defaultPolicyStr.toIntOrNull() ?: 0
    }

    // The choice is held apart from the resource so the dropdown can change it without writing the
    // stored default; the effect below resets it whenever that default changes.
    var selectedPolicyIndex by remember { mutableStateOf(initialPolicy) }
    var policyExpanded by remember { mutableStateOf(false) }

    // Follow the stored default policy when it changes
    LaunchedEffect(initialPolicy) {
        selectedPolicyIndex = initialPolicy
    }

    // The State object is kept as well as the delegate so it can be handed to DiffItemRow, which
    // receives the same holder as the list.
    val diffItemsState = remember { mutableStateOf<List<SyncDiffItem>>(emptyList()) }
    var diffItems by diffItemsState
    var isScanning by remember { mutableStateOf(false) }

    // Folder name to local path for the SyncFolder resources configured locally
    val localSyncFolders = remember(nodeState.localResources) {
        // Resources with a missing or empty path are dropped. If two share a name, toMap keeps the
        // later one.
        nodeState.localResources
            .filter { it.resource_type == "SyncFolder" }
            .mapNotNull { res -> res.properties["path"]?.takeIf { it.isNotEmpty() }?.let { res.name to it } }
            .toMap()
    }
    
    // Folders names that remote peers reported they actually have, but we don't have configured locally
    val unmatchedFolders = remember(nodeState.syncFolderStates, localSyncFolders) {
        // Folder names are merged across all peers and de-duplicated. A local folder with an empty
        // path also counts as unmatched, because it never entered localSyncFolders.
        nodeState.syncFolderStates.values
            .flatMap { it.keys }
            .distinct()
            .filter { folderName -> !localSyncFolders.containsKey(folderName) }
    }

    // Logic to calculate actions based on policy
    val applyPolicy = remember {
        { items: List<SyncDiffItem> ->
            items.forEach { item ->
                item.action = when (selectedPolicyIndex) {
                    // The lambda is remembered once, yet it reads selectedPolicyIndex through its
                    // state delegate, so each call uses the current choice. Ignore lands in the
                    // sync effect's else branch, so Manual Mode sends nothing.
                    0 -> SyncAction.Ignore // Manual Mode
                    1 -> { // This Device is Source
                        // A file missing only here is deleted on the peer, so the peer ends up
                        // mirroring this device.
                        if (item.remoteState == null) SyncAction.Push
                        else if (item.localState == null) SyncAction.DeleteRemote // Missing locally, remove the remote copy
                        else SyncAction.Push // Both exist, push our version to overwrite theirs
                    }
                    2 -> { // Remote Device is Source
                        // The mirror case: a file that exists only on this device is deleted
                        // locally.
                        if (item.remoteState == null) SyncAction.DeleteLocal // Missing remotely, remove the local copy
                        else if (item.localState == null) SyncAction.Pull
                        else SyncAction.Pull // remote overwites local
                    }
                    3 -> { // Two way
                        if (item.remoteState == null) SyncAction.Push
                        else if (item.localState == null) SyncAction.Pull
                        else {
                            // The newer timestamp wins. Equal times go to Pull, so local 1000
                            // against remote 1000 pulls. The null checks above let both states be
                            // read directly.
                            if (item.localState.last_modified_ms > item.remoteState.last_modified_ms) SyncAction.Push
                            else SyncAction.Pull
                        }
                    }
                    else -> SyncAction.Ignore
                }
            }
            // A copy is assigned so the state gets a new list and recomposes, even though the
            // actions were changed in place on the same item objects.
            diffItems = items.toList()
        }
    }

    // Keyed on the refresh counter and on the number of active peers, so a peer joining or leaving
    // asks again. If a key changes during the half-second delay, the effect is cancelled and
    // restarted.
    LaunchedEffect(triggerRefresh, nodeState.activePeers.size) {
        delay(500)
        isScanning = true
        
        // Scan the local folders on the IO thread
        val localStates = mutableMapOf<String, List<SyncFileInfo>>()
        // withContext suspends until every folder is scanned, which keeps disk work off the main
        // thread.
        withContext(Dispatchers.IO) {
            localSyncFolders.forEach { (name, path) ->
                localStates[name] = SyncManager.scanLocalFolder(path)
            }
        }

        // Build explicit payload of which folders we are looking for
        val targetFolderNames = JSONArray()
        // Peers are only asked about folders configured on this device.
        localSyncFolders.keys.forEach { targetFolderNames.put(it) }

        // The message is a builder of the resource id so a broadcast can fill in each target's own
        // id. The JSONArray prints as JSON text, for example ["Photos","Docs"].
        val buildMsg = { tId: String ->
            "{\"cmd\":\"SyncStateRequest\",\"data\":{\"resource_id\":\"$tId\", \"target_folder_names\":$targetFolderNames}}"
        }

        // With a peer id, only that peer is asked, using this screen's resourceId. Otherwise the
        // builder goes to broadcastP2pMessage along with the "SyncFolder" type.
        if (peerId != null) {
            NativeNode.sendP2pMessage(peerId, buildMsg(resourceId))
        } else {
            viewModel.broadcastP2pMessage("SyncFolder", buildMsg)
        }

        // Diffs are computed by the effect below once remote states arrive
        isScanning = false
    }

    // A separate effect to observe remote states and compute diff
    LaunchedEffect(nodeState.syncFolderStates, selectedPolicyIndex) {
        // Runs again when any peer's reported state or the policy changes, and rescans the disk so
        // the diff reflects the current local files.
        isScanning = true
        val localStates = mutableMapOf<String, List<SyncFileInfo>>()
        withContext(Dispatchers.IO) {
            localSyncFolders.forEach { (name, path) ->
                localStates[name] = SyncManager.scanLocalFolder(path)
            }
        }
        
        val newDiffs = mutableListOf<SyncDiffItem>()
        // One diff pass per peer, so the same file can appear once for each peer. A peer missing
        // from nodeState.peers is labelled "Unknown".
        nodeState.syncFolderStates.forEach { (pId, remoteFolderStates) ->
            val pName = nodeState.peers.find { it.id == pId }?.name ?: "Unknown"
            newDiffs.addAll(SyncManager.computeDiff(pId, pName, localStates, remoteFolderStates))
        }
        applyPolicy(newDiffs)
        isScanning = false
    }

    // Sync Execution
    LaunchedEffect(triggerSync) {
        // The effect also runs on first composition. The check means a counter of 0 does nothing,
        // so sync starts only on a later positive value.
        if (triggerSync > 0) {
            // Uses the list as it stands now. An item whose peer, remote resource id, local folder
            // or safe path cannot be found is skipped, and return@forEach moves on to the next
            // item.
            diffItems.forEach { item ->
                when (item.action) {
                    SyncAction.Push -> {
                        val targetNode = nodeState.peers.find { it.id == item.peerId }
                        val targetResId = getRemoteResId(targetNode, item.folderName) ?: return@forEach
                        val localPath = localSyncFolders[item.folderName] ?: return@forEach
                        val fileObj = resolveInFolder(localPath, item.relativePath) ?: return@forEach
                        val localUri = Uri.fromFile(fileObj)
                        // Takes the directory part of the relative path: "a/b/c.txt" gives "a/b",
                        // and a top-level "c.txt" gives "/".
                        val dir = item.relativePath.split("/").let { if (it.size > 1) it.dropLast(1).joinToString("/") else "/" }
                        viewModel.uploadFile(item.peerId, targetResId, localUri, dir)
                    }
                    SyncAction.Pull -> {
                        val targetNode = nodeState.peers.find { it.id == item.peerId }
                        val targetResId = getRemoteResId(targetNode, item.folderName) ?: return@forEach
                        // A fresh transfer id links the locally registered download to the
                        // FileDownloadRequest sent below.
                        val tId = UUID.randomUUID().toString()
                        
                        val localPath = localSyncFolders[item.folderName]
                        // A download is registered only when the folder has a local path. Parent
                        // directories are created first so nested paths can be written.
                        if (localPath != null) {
                            val fileObj = resolveInFolder(localPath, item.relativePath) ?: return@forEach
                            fileObj.parentFile?.mkdirs()
                            val localUri = Uri.fromFile(fileObj)
                            viewModel.startFileDownload(tId, fileObj.name, targetResId, localUri)
                        }
                        
                        // JSONObject.quote escapes quotes and backslashes in the file path and
                        // wraps it as a JSON string.
                        NativeNode.sendP2pMessage(item.peerId, "{\"cmd\":\"FileDownloadRequest\",\"data\":{\"transfer_id\":\"$tId\", \"resource_id\":\"$targetResId\", \"file_path\":${JSONObject.quote(item.relativePath)}}}")
                    }
                    SyncAction.DeleteLocal -> {
                        // Deletion stays inside the configured folder, because resolveInFolder
                        // rejects paths that escape it.
                        val localPath = localSyncFolders[item.folderName] ?: return@forEach
                        val fileObj = resolveInFolder(localPath, item.relativePath) ?: return@forEach
                        fileObj.delete()
                    }
                    SyncAction.DeleteRemote -> {
                        val targetNode = nodeState.peers.find { it.id == item.peerId }
                        val targetResId = getRemoteResId(targetNode, item.folderName) ?: return@forEach
                        // Each delete request gets its own random request_id.
                        val req = "{\"cmd\":\"DeleteEntryRequest\",\"data\":{\"request_id\":\"${UUID.randomUUID()}\", \"resource_id\":\"$targetResId\", \"path\":${JSONObject.quote(item.relativePath)}}}"
                        NativeNode.sendP2pMessage(item.peerId, req)
                    }
                    else -> {}
                }
            }
        }
    }

    Column(modifier = modifier.fillMaxSize().padding(16.dp)) {

        // Unified Policy Dropdown
        Box {
            OutlinedButton(onClick = { policyExpanded = true }, modifier = Modifier.fillMaxWidth()) {
                // The label reads the policy name at the selected index.
                Text("Policy: ${policies[selectedPolicyIndex]}")
            }
            DropdownMenu(expanded = policyExpanded, onDismissRequest = { policyExpanded = false }) {
                policies.forEachIndexed { index, title ->
                    DropdownMenuItem(text = { Text(title) }, onClick = {
                        selectedPolicyIndex = index
                        policyExpanded = false
                    })
                }
            }
        }
        Spacer(Modifier.height(16.dp))

        // --- Warning for Missing local folders ---
        if (unmatchedFolders.isNotEmpty()) {
            // Shown only when peers report folders that are not configured here.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("Unmatched Remote Folders", color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.titleMedium)
                    Text("These folders exist on remote peers but are not configured locally. Create them to sync.", color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    
                    for (folderName in unmatchedFolders) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("- ${folderName}", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.Bold)
                            
                            // Copy button
                            val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
                            // Puts the exact folder name on the clipboard so a local folder can be
                            // created with a matching name.
                            OutlinedButton(
                                onClick = { clipboard.setText(androidx.compose.ui.text.AnnotatedString(folderName)) },
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onErrorContainer)
                            ) {
                                // withoutBoldTags removes literal <b> tags and wraps the text as
                                // an AnnotatedString.
                                Text("Copy Name".withoutBoldTags())
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        if (isScanning) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        if (diffItems.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No differences found. Folders are synchronized.", color = Color.Gray)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every row receives the same shared state holder, not a copy of the list.
                items(diffItems) { item ->
                    DiffItemRow(item, diffItemsState)
                }
            }
        }
    }
}

// Returns the file for relativePath under basePath, or null if it would lie outside that folder
private fun resolveInFolder(basePath: String, relativePath: String): File? {
    // canonicalPath below resolves ".." segments and symbolic links, so "../x" cannot pass the
    // prefix test.
    val file = File(basePath, relativePath)
    return try {
        val base = File(basePath).canonicalPath
        // The trailing separator rejects sibling folders: with base "/data/sync", "/data/sync2/x"
        // fails against "/data/sync/". A path that resolves to the base itself also fails.
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        if (file.canonicalPath.startsWith(prefix)) file else null
    } catch (e: Exception) {
        // canonicalPath can throw an IOException. Any exception returns null, and callers then
        // skip the item.
        null
    }
}

// Looks up the id of the remote SyncFolder resource with the given name in the peer's resource list
private fun getRemoteResId(targetNode: PeerNode?, folderName: String): String? {
    // Without a peer or its resource JSON there is nothing to search.
    val jsonStr = targetNode?.resourcesJson ?: return null
    var resId: String? = null
    try {
        val arr = JSONArray(jsonStr)
        for (i in 0 until arr.length()) {
            val res = arr.getJSONObject(i)
            // The first entry matching both type and name wins. optString returns "" for missing
            // keys, so entries without them never match.
            if (res.optString("resource_type") == "SyncFolder" && res.optString("name") == folderName) {
                resId = res.optString("id")
                break
            }
        }
    } catch (e: Exception) {}
    // Malformed JSON leaves the result null, just like no match. A matching entry without an id
    // yields "".
    return resId
}

@Composable
fun String.withoutBoldTags(): androidx.compose.ui.text.AnnotatedString {
    // Only exact lowercase tags are removed: "Copy <b>Name</b>" becomes "Copy Name".
    return androidx.compose.ui.text.AnnotatedString(this.replace("<b>", "").replace("</b>", ""))
}
