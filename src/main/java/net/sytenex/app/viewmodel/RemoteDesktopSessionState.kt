package net.sytenex.app.viewmodel

/** UI state for a remote-desktop session. */
data class RemoteDesktopSessionState(
    val resourceId: String,
    val isConnected: Boolean = false,
    val isConnecting: Boolean = false,
    val error: String? = null,
    val remoteWidth: Int = 0,  // remote framebuffer size
    val remoteHeight: Int = 0,
)
