/*
 * Checks the workspace and peer screens. Peers are put on the server with addPeer, and
 * openWorkspace then launches the app with a stored session. Each test waits for texts and asserts
 * on them. peersComeAndGo and droppedRelayLinkShowsConnecting change the server while a screen is
 * open and expect that screen to follow without a restart.
 */
package net.sytenex.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class MeshTest : AppTest() {
    /**
     * Gives the top edge, in root coordinates, of the one node showing the text;
     * fetchSemanticsNode fails when no node or several nodes match.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun openWorkspace() {
        storeSession()
        launch()
        // The status is matched as a substring because the line also carries the region, as the
        // connected text followed by " · test-region" shows.
        waitFor(str(R.string.ws_connected), substring = true)
    }

    @Test
    fun workspaceListsDevicesOnlineFirstThenByNameWithTheirLinks() {
        // The peers are added as Zed, Beta, Alpha, so neither insertion order nor plain name order
        // gives the expected Alpha, Zed, Beta: online peers come first by name, then the offline
        // one.
        server.addPeer("z", "Zed", "Linux", true, desktopFiles)
        server.addPeer("b", "Beta", "Windows", false, null)
        server.addPeer("a", "Alpha", "macOS", true, desktopFiles)
        openWorkspace()
        waitFor("Beta")
        rule.onNodeWithText(str(R.string.ws_connected) + " · test-region").assertIsDisplayed()
        rule.onNodeWithText("alice@example.com").assertIsDisplayed()
        val order = listOf("Alpha", "Zed", "Beta").map(::top)
        // The tops must already be ascending, which means the rows sit top to bottom in that
        // order; had Beta been drawn first, its smaller top would make the sorted list differ.
        assertEquals(order.sorted(), order)
        rule.onAllNodesWithText(str(R.string.link_connected)).assertCountEquals(2)
        rule.onAllNodesWithText(str(R.string.link_offline)).assertCountEquals(1)
    }

    @Test
    fun workspaceWithNoDevices() {
        openWorkspace()
        rule.onNodeWithText(str(R.string.ws_no_devices)).assertIsDisplayed()
    }

    @Test
    fun peerScreenListsItsServicesAndBackReturns() {
        desktopPeer()
        openWorkspace()
        waitFor("Workstation")
        rule.onNodeWithText("Workstation").performClick()
        for (svc in listOf(R.string.svc_files, R.string.svc_sysinfo, R.string.svc_desktop, R.string.svc_terminal, R.string.svc_network, R.string.svc_registry)) {
            rule.onNodeWithText(str(svc)).assertExists()
        }
        // Three of the six services carry the coming-soon label, and clicking Terminal leaves the
        // peer screen in place.
        rule.onAllNodesWithText(str(R.string.peer_coming_soon)).assertCountEquals(3)
        rule.onNodeWithText(str(R.string.svc_terminal)).performClick()
        rule.onNodeWithText(str(R.string.svc_terminal)).assertExists() // no page opens
        rule.onNodeWithText(str(R.string.wiz_back)).performClick()
        waitFor(str(R.string.ws_devices))
    }

    @Test
    fun offlinePeerAndPeerWithNoServices() {
        server.addPeer("b", "Beta", "Windows", false, null)
        server.addPeer("n", "Nas", "Linux", true, null)
        openWorkspace()
        waitFor("Beta")
        rule.onNodeWithText("Beta").performClick()
        rule.onNodeWithText(str(R.string.peer_unreachable)).assertIsDisplayed()
        rule.onNodeWithText(str(R.string.wiz_back)).performClick()
        waitFor("Nas")
        rule.onNodeWithText("Nas").performClick()
        rule.onNodeWithText(str(R.string.peer_no_services)).assertIsDisplayed()
    }

    @Test
    fun peersComeAndGo() {
        desktopPeer()
        openWorkspace()
        waitFor("Workstation")
        rule.onNodeWithText("Workstation").performClick()
        waitFor(str(R.string.svc_files))
        // Taking the peer offline while its screen is open must switch that screen to unreachable,
        // and bringing it back must restore the services.
        server.setOnline("desktop", false)
        waitFor(str(R.string.peer_unreachable))
        server.setOnline("desktop", true)
        waitFor(str(R.string.svc_files))
        rule.onNodeWithText(str(R.string.wiz_back)).performClick()
        waitFor(str(R.string.link_connected))
    }

    @Test
    fun droppedRelayLinkShowsConnecting() {
        desktopPeer()
        openWorkspace()
        waitFor(str(R.string.link_connected))
        // stop closes the relay socket and every open link, after which both the header and the
        // link label are expected to show connecting.
        server.stop()
        waitFor(str(R.string.ws_connecting))
        rule.onNodeWithText(str(R.string.link_connecting)).assertIsDisplayed()
    }
}
