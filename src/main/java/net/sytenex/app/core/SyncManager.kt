package net.sytenex.app.core

import net.sytenex.app.viewmodel.SyncFileInfo
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object SyncManager {

    /**
     * Scans a local physical folder and computes MD5 hashes for all files.
     * Returns a list of SyncFileInfo representing the files currently residing here.
     */
    fun scanLocalFolder(basePath: String): List<SyncFileInfo> {
        val baseDir = File(basePath)
        // A missing path or a path to a plain file returns an empty list, not an error.
        if (!baseDir.exists() || !baseDir.isDirectory) return emptyList()

        val result = mutableListOf<SyncFileInfo>()
        
        baseDir.walkTopDown().forEach { file ->
            if (file.absolutePath == baseDir.absolutePath) return@forEach // skip root folder itself
            if (file.isDirectory) return@forEach // only files are tracked
            
            // compute relative path
            val rel = file.absolutePath.removePrefix(baseDir.absolutePath).let {
                // Example: "/data/sync/a/b.txt" under base "/data/sync" becomes "a/b.txt", the key
                // that computeDiff matches across sides.
                if (it.startsWith("/")) it.substring(1) else it
            }.replace("\\", "/")
            
            // MD5 hashing for file consistency
            var md5 = ""
            try {
                val md = MessageDigest.getInstance("MD5")
                FileInputStream(file).use { fis ->
                    val buffer = ByteArray(8192)
                    var read: Int
                    // read returns -1 at end of file; only the bytes actually read go into the
                    // digest.
                    while (fis.read(buffer).also { read = it } != -1) {
                        md.update(buffer, 0, read)
                    }
                }
                val digest = md.digest()
                // Two lowercase hex characters per byte, so MD5's 16 bytes give 32 characters.
                md5 = digest.joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                // A file that cannot be read is still listed, with no hash computed.
                e.printStackTrace()
            }

            result.add(SyncFileInfo(
                relative_path = rel,
                md5_hash = md5,
                size = file.length(),
                last_modified_ms = file.lastModified()
            ))
        }
        return result
    }

    /**
     * Compares local files against a remote state response and determines which
     * files differ between the two sides.
     */
    fun computeDiff(
        peerId: String,
        peerName: String,
        localStates: Map<String, List<SyncFileInfo>>,
        remoteStates: Map<String, List<SyncFileInfo>>
    ): List<SyncDiffItem> {
        val diffs = mutableListOf<SyncDiffItem>()
        // The union of folder names means a folder present on only one side reports every file in
        // it.
        val allKnownFolders = (localStates.keys + remoteStates.keys).toSet()
        
        for (folder in allKnownFolders) {
            val localFilesInFolder = localStates[folder] ?: emptyList()
            val remoteFilesInFolder = remoteStates[folder] ?: emptyList()
            
            // If a relative path repeats, associateBy keeps the last entry.
            val localMap = localFilesInFolder.associateBy { it.relative_path }
            val remoteMap = remoteFilesInFolder.associateBy { it.relative_path }
            
            val allPaths = (localMap.keys + remoteMap.keys).toSet()
            
            for (path in allPaths) {
                val local = localMap[path]
                val remote = remoteMap[path]
                
                // Only hashes are compared here; differing size or modified time alone is not
                // reported.
                if (local != null && remote != null) {
                    // Exists in both, check hash
                    if (local.md5_hash != remote.md5_hash) {
                        diffs.add(SyncDiffItem(peerId, peerName, folder, path, local, remote))
                    }
                } else if (local != null && remote == null) {
                    // we have it, the peer doesn't
                    diffs.add(SyncDiffItem(peerId, peerName, folder, path, local, null))
                } else if (local == null && remote != null) {
                    // the peer has it, we don't
                    diffs.add(SyncDiffItem(peerId, peerName, folder, path, null, remote))
                }
            }
        }
        return diffs
    }
}
