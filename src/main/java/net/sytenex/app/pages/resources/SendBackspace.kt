/*
 * Sends a single BackSpace keystroke to a remote desktop resource on a peer, as a press command
 * followed by a release command.
 */
package net.sytenex.app.pages.resources

import kotlinx.coroutines.delay
import net.sytenex.app.core.NativeNode

suspend fun sendBackspace(resourceId: String, peerId: String) {
    // X11 keysym for BackSpace (0xFF08)
    val backspaceVal = 65288
    val pressCmd = """{"cmd":"RemoteDesktopInput","data":{"resource_id":"$resourceId","event":{"KeyPress":{"keyval":$backspaceVal}}}}"""
    NativeNode.sendP2pMessage(peerId, pressCmd)
    // The release goes out only after this 40 ms coroutine suspend, so it always follows the
    // press.
    delay(40)
    val releaseCmd = """{"cmd":"RemoteDesktopInput","data":{"resource_id":"$resourceId","event":{"KeyRelease":{"keyval":$backspaceVal}}}}"""
    NativeNode.sendP2pMessage(peerId, releaseCmd)
}
