/*
 * Uses the same press, 40 ms wait and release sequence as the other key helpers, here with the
 * Return keysym, and sends both JSON strings to the given peer.
 */
package net.sytenex.app.pages.resources

import kotlinx.coroutines.delay
import net.sytenex.app.core.NativeNode

suspend fun sendEnter(resourceId: String, peerId: String) {
    // X11 keysym for Return (0xFF0D)
    val enterVal = 65293
    val pressCmd = """{"cmd":"RemoteDesktopInput","data":{"resource_id":"$resourceId","event":{"KeyPress":{"keyval":$enterVal}}}}"""
    NativeNode.sendP2pMessage(peerId, pressCmd)
    delay(40)
    val releaseCmd = """{"cmd":"RemoteDesktopInput","data":{"resource_id":"$resourceId","event":{"KeyRelease":{"keyval":$enterVal}}}}"""
    // The function returns once the release is handed to NativeNode, and it reads no reply from
    // the peer.
    NativeNode.sendP2pMessage(peerId, releaseCmd)
}
