/*
 * Drives the remote-desktop and system-info pages against the desktop peer: each test opens a
 * service from the Workstation page, and the desktop tests wait until the first frame replaces the
 * waiting text. Assertions read back what the server's peer recorded, such as session width,
 * bitrate, start count, pointer buttons, key codes and typed text, or the frame held by
 * AuthViewModel.
 */
package net.sytenex.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.net.InetAddress
import net.sytenex.app.viewmodel.AuthViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE) // real fonts: the controls' row must fit the screen
class DesktopTest : AppTest() {
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun openService(service: Int) {
        // Peer and session are set up before launch, so the restored workspace already lists
        // Workstation.
        desktopPeer()
        storeSession()
        scenario = launch()
        waitFor("Workstation")
        rule.onNodeWithText("Workstation").performClick()
        rule.onNodeWithText(str(service)).performClick()
    }

    private fun peer() = server.peers["desktop"]!!

    private fun openDesktop() {
        openService(R.string.svc_desktop)
        waitGone(str(R.string.rd_waiting_frame))
    }

    @Test
    fun systemInfoShowsThisMachine() {
        openService(R.string.svc_sysinfo)
        // The expectations come from the test machine itself: hostname, OS name and core count of
        // the running JVM.
        waitFor("Hostname: " + InetAddress.getLocalHost().hostName)
        rule.onNodeWithText("OS: " + System.getProperty("os.name"), substring = true).assertIsDisplayed()
        rule.onNodeWithText("${Runtime.getRuntime().availableProcessors()} Cores").assertExists()
    }

    @Test
    fun remoteDesktopShowsAFrameAndLeavingEndsTheSession() {
        openDesktop()
        assertEquals(160, peer().sessionWidth) // scaled, not the original 320
        rule.onNodeWithText(str(R.string.wiz_back)).performClick()
        waitFor(str(R.string.svc_registry))
        // Going back also ends the session on the peer.
        rule.waitUntil(10_000) { !peer().sessionOn }
    }

    @Test
    fun tapWithControlOnClicksTheMatchingRemotePoint() {
        openDesktop()
        rule.onAllNodes(isToggleable())[1].performClick() // control
        val canvas = rule.onNodeWithContentDescription(str(R.string.svc_desktop))
        val size = canvas.fetchSemanticsNode().size
        // The frame is drawn centred at the smaller of the two ratios, so this scale maps frame
        // pixels to canvas pixels.
        val scale = minOf(size.width / 160f, size.height / 100f)
        // frame point (120, 25) of the 160x100 frame, drawn centred to fit
        canvas.performTouchInput { click(Offset(size.width / 2f + 40 * scale, size.height / 2f - 25 * scale)) }
        // Both coordinates double on the peer, as the frame is half the original 320-pixel width:
        // 120 × 2 = 240 and 25 × 2 = 50.
        rule.waitUntil(10_000) { peer().buttons == listOf("down 240,50", "up 240,50") }
        rule.waitUntil(10_000) { // the next frame has the pointer there (the background's red is 0x10)
            var pointer = false
            scenario.onActivity { a ->
                val frame = ViewModelProvider(a)[AuthViewModel::class.java].remoteDesktopFrame.value
                // Pixel (120, 25) starts at byte (25 × width + 120) × 4 and +2 selects red; with
                // width 160 that is (4000 + 120) × 4 + 2 = 16482.
                pointer = frame.bgraData[(25 * frame.width + 120) * 4 + 2] == 0xFF.toByte()
            }
            pointer
        }
    }

    @Test
    fun typedTextAndTheFourKeysReachThePeer() {
        openDesktop()
        rule.onAllNodesWithText(str(R.string.rd_type_here))[0].performClick()
        rule.onNode(hasSetTextAction()).performTextInput("hi")
        rule.waitUntil(10_000) { peer().typed.toString() == "hi" }
        for (key in listOf("Enter", "Backspace", "Tab", "Esc")) rule.onNodeWithText(key).performClick()
        rule.waitUntil(10_000) { peer().keys.size == 6 }
        // Printable characters arrive as their code points and the four keys as X11 keysyms for
        // Return, BackSpace, Tab and Escape.
        assertEquals(listOf('h'.code, 'i'.code, 0xFF0D, 0xFF08, 0xFF09, 0xFF1B), peer().keys)
        // Tab and Esc also add their characters to the peer's typed text, while Enter and
        // Backspace leave it as it was.
        assertEquals("hi\t\u001b", peer().typed.toString())
    }

    @Test
    fun qualityAndOriginalSizeRestartTheSession() {
        openDesktop()
        rule.onNodeWithText(str(R.string.rd_quality_standard)).performClick()
        rule.onNodeWithText(str(R.string.rd_quality_high)).performClick()
        // Each change restarts the session, counted by the peer's starts; high quality asks for
        // 4,000,000 bits per second.
        rule.waitUntil(10_000) { peer().starts == 2 }
        assertEquals(4_000_000, peer().bitrate)
        rule.onAllNodes(isToggleable())[0].performClick() // original size
        rule.waitUntil(10_000) { peer().starts == 3 }
        // Original size brings back the unscaled 320 width and keeps the chosen bitrate.
        assertEquals(320, peer().sessionWidth)
        assertEquals(4_000_000, peer().bitrate)
    }

    @Test
    fun refusedSessionShowsItsError() {
        server.desktopMode = "refuse"
        openService(R.string.svc_desktop)
        // A refused start shows the peer's error instead of a frame.
        waitFor(str(R.string.err_peer_refused))
    }
}
