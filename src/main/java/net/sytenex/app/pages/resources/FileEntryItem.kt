package net.sytenex.app.pages.resources

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import net.sytenex.app.viewmodel.EntriesResponseData
import net.sytenex.app.viewmodel.NodeFileEntry

/** One entry of the listing: the [FileManagerEntryItem] cell, opened by a tap through [OpenEntryAction]. */
@Composable
internal fun FileEntryItem(
    entry: NodeFileEntry,
    fileResponse: EntriesResponseData,
    peerId: String?,
    resourceId: String,
    readLocalDir: (String) -> Unit,
    launcherDownload: ManagedActivityResultLauncher<String, Uri?>,
    navigationHistory: SnapshotStateList<String>,
    pendingDownloadEntry: MutableState<NodeFileEntry?>,
) {
    val open = OpenEntryAction(entry, fileResponse, navigationHistory, peerId, resourceId, readLocalDir, launcherDownload, pendingDownloadEntry)
    Box(Modifier.clickable(onClick = open)) {
        FileManagerEntryItem(entry, fileResponse, peerId, resourceId, readLocalDir)()
    }
}
