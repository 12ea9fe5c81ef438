/*
 * Sends one Tab keystroke to a peer's resource, a press then a release 40 ms apart, like
 * sendKeyPress called with this fixed keyval.
 */
package net.sytenex.app.pages.resources

import kotlinx.coroutines.delay
import net.sytenex.app.core.NativeNode

suspend fun sendTab(resourceId: String, peerId: String) {
    // X11 keysym for Tab (0xFF09)
    val tabVal = 65289
    val pressCmd = """{"cmd":"RemoteDesktopInput","data":{"resource_id":"$resourceId","event":{"KeyPress":{"keyval":$tabVal}}}}"""
    NativeNode.sendP2pMessage(peerId, pressCmd)
    delay(40)
    val releaseCmd = """{"cmd":"RemoteDesktopInput","data":{"resource_id":"$resourceId","event":{"KeyRelease":{"keyval":$tabVal}}}}"""
    // Both commands carry the same resource_id and go to the same peerId.
    NativeNode.sendP2pMessage(peerId, releaseCmd)
}
