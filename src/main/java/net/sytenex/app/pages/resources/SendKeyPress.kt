/*
 * General form of the fixed-key helpers: it sends a press and then a release of any keyval the
 * caller supplies to a peer's resource, 40 ms apart.
 */
package net.sytenex.app.pages.resources

import kotlinx.coroutines.delay
import net.sytenex.app.core.NativeNode

suspend fun sendKeyPress(resourceId: String, keyval: Int, peerId: String) {
    // The keyval goes in as a bare JSON number, so 65289 gives "keyval":65289.
    val pressCmd = """{"cmd":"RemoteDesktopInput","data":{"resource_id":"$resourceId","event":{"KeyPress":{"keyval":$keyval}}}}"""
    NativeNode.sendP2pMessage(peerId, pressCmd)
    delay(40)
    val releaseCmd = """{"cmd":"RemoteDesktopInput","data":{"resource_id":"$resourceId","event":{"KeyRelease":{"keyval":$keyval}}}}"""
    NativeNode.sendP2pMessage(peerId, releaseCmd)
}
