/*
 * Clicks at a point on a remote resource: a MouseMove to (rx, ry), then a MouseDown and, 80 ms
 * later, a MouseUp, both for button 1.
 */
package net.sytenex.app.pages.resources

import kotlinx.coroutines.delay
import net.sytenex.app.core.NativeNode

suspend fun sendMouseClick(resourceId: String, rx: Int, ry: Int, peerId: String) {
    // The move and the down go out back to back with no delay, and only the release waits.
    val moveCmd = """{"cmd":"RemoteDesktopInput","data":{"resource_id":"$resourceId","event":{"MouseMove":{"x":$rx,"y":$ry}}}}"""
    NativeNode.sendP2pMessage(peerId, moveCmd)

    val downCmd = """{"cmd":"RemoteDesktopInput","data":{"resource_id":"$resourceId","event":{"MouseDown":{"button":1}}}}"""
    NativeNode.sendP2pMessage(peerId, downCmd)

    delay(80)
    val upCmd = """{"cmd":"RemoteDesktopInput","data":{"resource_id":"$resourceId","event":{"MouseUp":{"button":1}}}}"""
    NativeNode.sendP2pMessage(peerId, upCmd)
}
