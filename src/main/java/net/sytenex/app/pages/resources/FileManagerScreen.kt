package net.sytenex.app.pages.resources

import android.app.Application
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import java.util.ArrayList
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.sytenex.app.core.NativeNode
import net.sytenex.app.viewmodel.EntriesResponseData
import net.sytenex.app.viewmodel.NodeFileEntry
import net.sytenex.app.viewmodel.NodeState
import net.sytenex.app.viewmodel.NodeViewModel

internal fun jsonEscape(value: String): String {
    val sb = StringBuilder(value.length)
    for (c in value) {
        when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c < ' ' -> sb.append(String.format("\\u%04x", c.code))
            else -> sb.append(c)
        }
    }
    return sb.toString()
}

@Composable
fun FileManagerScreen(
    peerId: String?,
    resourceId: String,
    nodeState: NodeState,
    viewModel: NodeViewModel,
    isGridMode: Boolean,
    triggerUpload: Int,        // O ID do FAB Upload
    triggerNewFolder: Int,     // O ID do FAB Folder
    triggerRefresh: Int,
    onBack: () -> Unit,
    onDownloadStart: (String, String, Uri) -> Unit,
    onUploadRequest: (Uri, String) -> Unit,
    modifier: Modifier = Modifier
) {
    val fileResponse = nodeState.fileResponses[resourceId] // Responde mostra os ficheiros de acordo com o recurso

    // Obter o caminho inicial correto
    val initialPath = remember(nodeState.localResources) {
        // A local resource starts at its "path" property. A missing or empty value falls back to
        // "/". A remote resource always starts at "/".
        if (peerId == null) {
            // SE FOR LOCAL: Ir buscar o caminho real guardado nas propriedades
            val resource = nodeState.localResources.find { it.id == resourceId }
            val predefinedPath = resource?.properties?.get("path")

            if (!predefinedPath.isNullOrEmpty()) {
                predefinedPath // Devolve o caminho exato: ex "D:\TEMP"
            } else {
                "/" // Fallback
            }
        } else {
            // SE FOR REMOTO: Começa sempre em "/"
            "/"
        }
    }
    // The history is seeded once with the first initialPath. A later change of initialPath does
    // not reset it.
    val navigationHistory = remember { mutableStateListOf(initialPath) } // Manter Histórico para a função BACK
    val showCreateDialog = remember { mutableStateOf(false) } // Estado para controlar o diálogo de Nova Pasta (FAB)
    val newFolderName = remember { mutableStateOf("") } // Nome da pasta a criar

    // Ficheiro selecionado para download
    val pendingDownloadEntry = remember { mutableStateOf<NodeFileEntry?>(null) }

    // --- LAUNCHER UPLOAD (Local -> Node) ---
    val launcherUpload = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && fileResponse != null) {
            // Uploads go to the directory currently listed. Nothing is sent if the picker was
            // cancelled or no listing has arrived yet.
            onUploadRequest(uri, fileResponse.path)
        }
    }

    // --- DOWNLOAD ---
    // Função auxiliar para ler o disco local
    val readLocalDir = { path: String ->
        val dir = java.io.File(path)
        val entries = ArrayList<NodeFileEntry>()

        if (dir.exists() && dir.isDirectory) {
            // If listFiles returns null, the listing is left empty. The entries keep the order
            // listFiles gives, unsorted.
            dir.listFiles()?.forEach { file ->
                // Nome, tamanho e se é diretório ou ficheiro
                entries.add(NodeFileEntry(file.name, file.length(), file.isDirectory))
            }
        }

        // Notifica
        val localResponse = EntriesResponseData(java.util.UUID.randomUUID().toString(), resourceId, path, entries)
        viewModel.updateFileResponse(resourceId, localResponse)
    }

    val launcherDownload = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val entry = pendingDownloadEntry.value
        if (uri != null && entry != null && fileResponse != null) {

            // Tentar detetar separador do sistema (Windows vs Linux)
            val currentPathStr = fileResponse.path
            // Any backslash in the current path means Windows-style joining, and otherwise "/" is
            // used. For example, "D:\TEMP" plus "a.txt" gives "D:\TEMP\a.txt".
            val separator = if (currentPathStr.contains("\\")) "\\" else "/"

            // Skips adding a separator when the path already ends with one, so the root "/" plus
            // "a.txt" gives "/a.txt" rather than "//a.txt".
            val fullSourcePath = if (currentPathStr.endsWith(separator)) {
                currentPathStr + entry.name
            } else {
                currentPathStr + separator + entry.name
            }

            // SE FOR REMOTO: Pede o ficheiro ao nó remoto
            if (peerId != null) {
                // onDownloadStart receives the transfer id, name and destination URI before the
                // request is sent. Whatever it records for this id therefore exists before any
                // reply for it can arrive.
                val transferId = java.util.UUID.randomUUID().toString()
                onDownloadStart(transferId, entry.name, uri)

                val safeSourcePath = jsonEscape(fullSourcePath)
                // Every interpolated value except the generated UUIDs goes through jsonEscape. The
                // UUIDs contain only hex digits and hyphens.
                NativeNode.sendP2pMessage(peerId, """{"cmd":"FileDownloadRequest","data":{"transfer_id":"$transferId", "resource_id":"${jsonEscape(resourceId)}", "file_path":"$safeSourcePath"}}""")
            }
            // SE FOR LOCAL: Devemos copiar o ficheiro diretamente no SO
            else viewModel.viewModelScope.launch(Dispatchers.IO) { // off the main thread
                val context = viewModel.getApplication<Application>()
                try {
                    val sourceFile = java.io.File(fullSourcePath)
                    // If the source file does not exist, nothing is copied.
                    if (sourceFile.exists()) {
                        // Ler para o URI de destino que o utilizador escolheu (uri)
                        val inputStream = java.io.FileInputStream(sourceFile)

                        inputStream.use { input ->
                            val outputStream = context.contentResolver.openOutputStream(uri)
                            // openOutputStream can return null, in which case nothing is written.
                            // use closes both streams either way.
                            outputStream?.use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) { Toast.makeText(context, "Download failed: ${e.message}", Toast.LENGTH_LONG).show() }
                }
            }
        }
        // Cleared on every result, including a cancelled picker (null uri), so a later download
        // never reuses an old entry.
        pendingDownloadEntry.value = null
    }


    // ---------------------------------------------------------
    // EFEITO: Ouvir o botão "Back" do Sistema Android
    // ---------------------------------------------------------
    // enabled = true significa que estamos a "dominar" este botão.
    // Se não estivermos dentro de uma pasta, ele fecha o ecrã.
    // Se estivermos, ele volta para a pasta anterior!!!
    BackHandler {
        // The history always keeps its first entry, so last() has an element here. Back at that
        // first entry hands control to onBack.
        if (navigationHistory.size > 1) {
            // Tirar a pasta atual
            navigationHistory.removeAt(navigationHistory.lastIndex)
            // Obter o caminho da pasta pai anterior
            val parentPath = navigationHistory.last()

            // Remote navigation only sends the request, and the list changes when the reply
            // updates nodeState. Local navigation reloads immediately.
            if (peerId != null) {
                // Voltar remoto
                val requestId = java.util.UUID.randomUUID().toString()
                NativeNode.sendP2pMessage(peerId, """{"cmd":"RequestEntries","data":{"request_id":"$requestId", "resource_id":"${jsonEscape(resourceId)}", "path":"${jsonEscape(parentPath)}"}}""")
            } else {
                // Voltar local
                readLocalDir(parentPath) // Atualiza o caminho atual aqui
            }
        } else {
            // Não estamos a navegar em nenhuma pasta, o utilizador quer a voltar para trás no software.
            onBack()
        }
    }


    // --- GESTÃO DE EVENTOS DO FAB ---

    // Upload
    LaunchedEffect(triggerUpload) {
        // The triggers are counters. A value of 0 means the button was never pressed, and each
        // increment relaunches the effect.
        if (triggerUpload > 0) launcherUpload.launch("*/*")
    }

    // Expande o diálogo do FAB "Nova Pasta"
    LaunchedEffect(triggerNewFolder) {
        if (triggerNewFolder > 0) showCreateDialog.value = true
    }

    // Expande a atualização da listagem das pastas e páginas
    LaunchedEffect(triggerRefresh) {
        // Refresh is ignored until a first listing exists, because the current path is taken from
        // it.
        if (triggerRefresh > 0 && fileResponse != null) {
            if (peerId != null) {
                val requestId = UUID.randomUUID().toString()
                NativeNode.sendP2pMessage(peerId, """{"cmd":"RequestEntries","data":{"request_id":"$requestId", "resource_id":"${jsonEscape(resourceId)}", "path":"${jsonEscape(fileResponse.path)}"}}""")
            } else {
                readLocalDir(fileResponse.path)
            }
        }
    }

    // --- INICIALIZAÇÃO ---
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition. If nodeState already holds a listing
        // for this resource, no request is made and that listing is shown.
        if (fileResponse == null) {
            if (peerId != null) {
                // REMOTO: Pede explorar a raiz do Nó atual
                val requestId = java.util.UUID.randomUUID().toString()
                NativeNode.sendP2pMessage(peerId, """{"cmd":"RequestEntries","data":{"request_id":"$requestId", "resource_id":"${jsonEscape(resourceId)}", "path":"/"}}""")
            } else {
                // LOCAL: Usa o nosso caminho novo que já está no disco (D:\TEMP)
                readLocalDir(initialPath)
            }
        }
    }


    // --- UI ---
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ESTADO DE CARREGAMENTO
        if (fileResponse == null) {
            // The spinner stays until a listing for this resourceId is present in nodeState.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {

            if (showCreateDialog.value) {
                AlertDialog(
                    onDismissRequest = { showCreateDialog.value = false },
                    title = { Text("New Folder") },
                    text = {
                        OutlinedTextField(
                            value = newFolderName.value,
                            onValueChange = { newFolderName.value = it },
                            label = { Text("Folder Name") },
                            singleLine = true
                        )
                    },
                    confirmButton = {
                        Button(onClick = {
                            // Tentar detetar separador do sistema (Windows vs Linux)
                            val separator = if (fileResponse.path.contains("\\")) "\\" else "/"

                            // Juntar caminho atual + nome da pasta
                            val newPath = if (fileResponse.path.endsWith(separator)) {
                                fileResponse.path + newFolderName.value
                            } else {
                                fileResponse.path + separator + newFolderName.value
                            }

                            if (peerId != null) {
                                // Envia comando P2P
                                val safePath = jsonEscape(newPath)
                                NativeNode.sendP2pMessage(peerId, """{"cmd":"CreateDirectory","data":{"resource_id":"${jsonEscape(resourceId)}", "path":"$safePath"}}""")
                            } else {
                                // Criar no disco local
                                val newFolder = java.io.File(newPath)
                                // mkdirs also creates missing parent folders, and its result is
                                // not checked.
                                newFolder.mkdirs()
                                // Atualiza a lista
                                newFolder.parentFile?.let { readLocalDir(it.absolutePath) }
                            }

                            showCreateDialog.value = false
                            newFolderName.value = ""
                        }) { Text("Create") }
                    },
                    dismissButton = {
                        TextButton(onClick = { showCreateDialog.value = false }) { Text("Cancel") }
                    }
                )
            }
            // CAMINHO ATUAL
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceVariant,
                shape = MaterialTheme.shapes.small
            ) {
                Text(
                    // Se o caminho estiver vazio usar "/"
                    text = fileResponse.path.ifEmpty { "/" },
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.primary
                )
            }

            Spacer(Modifier.height(8.dp))
            HorizontalDivider(thickness = 0.5.dp, color = Color.Gray)
            Spacer(Modifier.height(8.dp))

            // LISTAGEM
            if (fileResponse.entries.isEmpty()) {
                Text("Directory is empty.", modifier = Modifier.padding(16.dp), color = Color.Gray)
            } else {

                if (isGridMode) {
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 100.dp), // Adapta-se ao tamanho do ecrã
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // The key is the name followed by the directory flag, so "docs" as a
                        // folder gives "docstrue" and as a file gives "docsfalse". A file and a
                        // folder may share a name, but two entries of the same name and kind would
                        // produce duplicate keys, which lazy lists reject.
                        items(fileResponse.entries.size, key = { i -> fileResponse.entries[i].name + fileResponse.entries[i].isDirectory }) { index ->
                            FileEntryItem(
                                entry = fileResponse.entries[index],
                                fileResponse = fileResponse,
                                peerId = peerId,
                                resourceId = resourceId,
                                readLocalDir = readLocalDir,
                                launcherDownload = launcherDownload,
                                navigationHistory = navigationHistory,
                                pendingDownloadEntry = pendingDownloadEntry
                            )
                        }
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Uses the same key rule as the grid, so both layouts accept the same
                        // entries.
                        items(fileResponse.entries.size, key = { i -> fileResponse.entries[i].name + fileResponse.entries[i].isDirectory }) { index ->
                            FileEntryItem(
                                entry = fileResponse.entries[index],
                                fileResponse = fileResponse,
                                peerId = peerId,
                                resourceId = resourceId,
                                readLocalDir = readLocalDir,
                                launcherDownload = launcherDownload,
                                navigationHistory = navigationHistory,
                                pendingDownloadEntry = pendingDownloadEntry
                            )
                        }
                    }
                }
            }
        }
    }
}
