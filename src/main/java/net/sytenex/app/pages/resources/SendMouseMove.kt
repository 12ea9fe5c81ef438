/*
 * Sends one MouseMove command to (rx, ry) for the resource on the peer, with no button events and
 * no delay.
 */
package net.sytenex.app.pages.resources

import net.sytenex.app.core.NativeNode

suspend fun sendMouseMove(resourceId: String, rx: Int, ry: Int, peerId: String) {
    val moveCmd = """{"cmd":"RemoteDesktopInput","data":{"resource_id":"$resourceId","event":{"MouseMove":{"x":$rx,"y":$ry}}}}"""
    NativeNode.sendP2pMessage(peerId, moveCmd)
}
