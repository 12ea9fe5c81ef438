/*
 * Fixed catalogue of every resource type the app knows, with a lookup by type key. The list is
 * built once, when the object is first used, and never changes. Callers can filter it by isLocal,
 * isRemote or isSingleton. getDefinition turns a stored type string back into its full definition.
 */
package net.sytenex.app.core

object ResourceRegistry {
    /**
     * Holds 14 entries with distinct type keys, and FTPStorage and SFTPStorage share one icon.
     * Clipboard is neither local nor remote, SyncFolder is local only, and Filesystem and
     * SystemInfo are both.
     */
    val definitions = listOf(
        ResourceDefinition("SyncFolder", "Sync Folder", "file:///android_asset/icons/sync-folder.svg", isLocal = true, isRemote = false),
        ResourceDefinition("Clipboard", "Clipboard", "file:///android_asset/icons/clipboard.svg", isLocal = false, isRemote = false, isSingleton = true),
        ResourceDefinition("Filesystem", "Filesystem", "file:///android_asset/icons/fileexplorer.svg", isLocal = true, isRemote = true),
        ResourceDefinition("SystemInfo", "System Info", "file:///android_asset/icons/sysinfo.svg", isLocal = true, isRemote = true, isSingleton = true),
        ResourceDefinition("FTPStorage", "FTP Storage", "file:///android_asset/icons/ftp.svg", isLocal = false, isRemote = true),
        ResourceDefinition("SFTPStorage", "SFTP Storage", "file:///android_asset/icons/ftp.svg", isLocal = false, isRemote = true),
        ResourceDefinition("WebDAVStorage", "WebDAV Storage", "file:///android_asset/icons/webdav.svg", isLocal = false, isRemote = true),
        ResourceDefinition("ProcessManager", "Process Manager", "file:///android_asset/icons/processes.svg", isLocal = false, isRemote = true, isSingleton = true),
        ResourceDefinition("Terminal", "Terminal", "file:///android_asset/icons/os-console.svg", isLocal = false, isRemote = true),
        ResourceDefinition("SharedNetwork", "Shared Network", "file:///android_asset/icons/vpn.svg", isLocal = false, isRemote = true, isSingleton = true),
        ResourceDefinition("OSServices", "OS Services", "file:///android_asset/icons/services.svg", isLocal = false, isRemote = true, isSingleton = true),
        ResourceDefinition("Registry", "Registry", "file:///android_asset/icons/registry.svg", isLocal = false, isRemote = true, isSingleton = true),
        ResourceDefinition("PowerManagement", "Power", "file:///android_asset/icons/powerctrl.svg", isLocal = false, isRemote = true, isSingleton = true),
        ResourceDefinition("RemoteDesktop", "Remote Desktop", "file:///android_asset/icons/display.svg", isLocal = false, isRemote = true, isSingleton = true)
    )

    /**
     * Does a linear, case-sensitive match on type. Because the keys are unique, at most one entry
     * matches, and an unknown key such as "sftpstorage" yields null.
     */
    fun getDefinition(type: String): ResourceDefinition? {
        return definitions.find { it.type == type }
    }
}
