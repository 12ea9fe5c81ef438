package net.sytenex.app.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.decode.SvgDecoder
import net.sytenex.app.R
import net.sytenex.app.pages.resources.FileManagerScreen
import net.sytenex.app.pages.resources.RemoteDesktopScreen
import net.sytenex.app.pages.resources.SystemInfoScreen
import net.sytenex.app.viewmodel.AuthViewModel
import net.sytenex.app.viewmodel.PeerNode
import org.json.JSONArray

private data class PeerResource(val id: String, val name: String, val type: String)

/** The services that this screen lists, in order, with the pages that it opens for the first three. */
private val services = listOf(
    "Filesystem" to R.string.svc_files,
    "SystemInfo" to R.string.svc_sysinfo,
    "RemoteDesktop" to R.string.svc_desktop,
    "Terminal" to R.string.svc_terminal,
    "SharedNetwork" to R.string.svc_network,
    "Registry" to R.string.svc_registry,
)
private val pages = setOf("Filesystem", "SystemInfo", "RemoteDesktop")

@Composable
fun PeerScreen(
    peer: PeerNode,
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val pendingShare by authViewModel.pendingShare.collectAsState()
    val resources = remember(peer.resourcesJson) {
        val arr = JSONArray(peer.resourcesJson)
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { PeerResource(it.getString("id"), it.optString("name"), it.getString("resource_type")) }
            .filter { r -> services.any { it.first == r.type } }
            .sortedBy { r -> services.indexOfFirst { it.first == r.type } }
    }
    var open by rememberSaveable(peer.id) { mutableStateOf<String?>(null) }
    var sending by remember { mutableIntStateOf(0) }
    val page = resources.firstOrNull { it.id == open }?.takeIf { peer.isOnline }
    BackHandler { if (open != null) open = null else onBack() }

    Column(modifier.fillMaxSize().padding(16.dp), Arrangement.spacedBy(8.dp)) {
        val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { if (page != null) backDispatcher?.onBackPressed() else onBack() }) {
                Text(stringResource(R.string.wiz_back))
            }
            Text(
                listOfNotNull(peer.name.ifBlank { stringResource(R.string.peer_unknown_name) },
                    page?.let { p -> stringResource(services.first { it.first == p.type }.second) }).joinToString(" · "),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        when {
            page != null -> ServicePage(peer, page, authViewModel) { open = null }
            !peer.isOnline -> Text(stringResource(R.string.peer_unreachable))
            resources.isEmpty() -> Text(stringResource(R.string.peer_no_services))
            else -> {
                val files = resources.firstOrNull { it.type == "Filesystem" }
                if (pendingShare.isNotEmpty() && files != null) {
                    Button(onClick = {
                        sending = pendingShare.size
                        pendingShare.forEach { authViewModel.uploadFile(peer.id, files.id, it, "/") }
                        authViewModel.clearPendingShare()
                    }) { Text(stringResource(R.string.share_send_here)) }
                }
                if (sending > 0) {
                    Text(if (sending == 1) stringResource(R.string.share_sending_one) else stringResource(R.string.share_sending_many, sending))
                }
                for (res in resources) {
                    val opens = res.type in pages
                    Card(Modifier.fillMaxWidth().clickable(enabled = opens) { open = res.id }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(stringResource(services.first { it.first == res.type }.second), style = MaterialTheme.typography.titleMedium)
                            Text(if (opens) res.name else stringResource(R.string.peer_coming_soon), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ServicePage(peer: PeerNode, res: PeerResource, vm: AuthViewModel, onClose: () -> Unit) {
    val nodeState by vm.node.collectAsState()
    val context = LocalContext.current
    val imageLoader = remember { ImageLoader.Builder(context).components { add(SvgDecoder.Factory()) }.build() }
    when (res.type) {
        "Filesystem" -> {
            var grid by rememberSaveable { mutableStateOf(false) }
            var upload by remember { mutableIntStateOf(0) }
            var newFolder by remember { mutableIntStateOf(0) }
            var refresh by remember { mutableIntStateOf(0) }
            Box(Modifier.fillMaxSize()) {
                Column {
                    Row {
                        IconButton(onClick = { grid = !grid }) {
                            Icon(if (grid) Icons.Default.List else Icons.Default.Menu, contentDescription = if (grid) "List" else "Grid")
                        }
                        IconButton(onClick = { refresh++ }) { Icon(Icons.Default.Refresh, contentDescription = "Refresh") }
                        IconButton(onClick = { newFolder++ }) { Icon(Icons.Default.Add, contentDescription = "New folder") }
                        IconButton(onClick = { upload++ }) { Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Upload") }
                    }
                    FileManagerScreen(
                        peerId = peer.id,
                        resourceId = res.id,
                        nodeState = nodeState,
                        viewModel = vm,
                        isGridMode = grid,
                        triggerUpload = upload,
                        triggerNewFolder = newFolder,
                        triggerRefresh = refresh,
                        onBack = onClose,
                        onDownloadStart = { transferId, name, uri -> vm.startFileDownload(transferId, name, res.id, uri) },
                        onUploadRequest = { uri, dir -> vm.uploadFile(peer.id, res.id, uri, dir) },
                    )
                }
            }
        }
        "SystemInfo" -> SystemInfoScreen(peer.id, res.id, nodeState, imageLoader)
        "RemoteDesktop" -> RemoteDesktopScreen(peer.id, res.id, vm, Modifier.fillMaxSize())
    }
}
