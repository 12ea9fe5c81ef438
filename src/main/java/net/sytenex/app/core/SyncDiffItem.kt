/*
 * Pairs one path's local and remote state, either possibly null, within a peer folder, with a
 * mutable action defaulting to Ignore.
 */
package net.sytenex.app.core

import net.sytenex.app.viewmodel.SyncFileInfo

data class SyncDiffItem(
    val peerId: String,
    val peerName: String,
    val folderName: String,
    val relativePath: String,
    val localState: SyncFileInfo?,
    val remoteState: SyncFileInfo?,
    var action: SyncAction = SyncAction.Ignore
)
