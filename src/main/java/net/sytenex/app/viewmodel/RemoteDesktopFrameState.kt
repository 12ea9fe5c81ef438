package net.sytenex.app.viewmodel

/** Raw BGRA frame for a remote-desktop session. */
data class RemoteDesktopFrameState(
    val resourceId: String,
    val bgraData: ByteArray,
    val width: Int,
    val height: Int,
    val timestamp: Long,
)
