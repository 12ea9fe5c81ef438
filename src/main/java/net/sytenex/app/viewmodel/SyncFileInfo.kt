package net.sytenex.app.viewmodel

/**
 * Property names are snake_case. Any name-based serialization depends on them, so rename with
 * care.
 */
data class SyncFileInfo(
    val relative_path: String,
    val md5_hash: String,
    val size: Long,
    val last_modified_ms: Long
)
