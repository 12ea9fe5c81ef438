/*
 * Tracks one upload or download: its chunk counts, bytes gathered so far, completion and an
 * optional save location.
 */
package net.sytenex.app.viewmodel

import android.net.Uri

data class FileTransferState(
    val transferId: String,
    val fileName: String,
    val resourceId: String,
    val isDownload: Boolean,
    val totalChunks: Int = 0,
    val receivedChunks: Int = 0,
    val isComplete: Boolean = false,
    val fileData: ByteArray = byteArrayOf(),
    val saveUri: Uri? = null
)
