/*
 * Drives the settings screen and the update offer. openSettings launches with a stored session and
 * opens settings. Switches are picked by their index among the toggleable or selectable nodes.
 * Results are read back from the server's announced map, from preferences or from drawn pixels,
 * and native graphics mode lets background() render the window for real.
 */
package net.sytenex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppTest() {
    /**
     * Returns the scenario from launch, through also, so a test can close the activity and launch
     * again.
     */
    private fun openSettings() = launch().also {
        waitFor(str(R.string.settings_title))
        rule.onNodeWithText(str(R.string.settings_title)).performClick()
        waitFor(str(R.string.settings_shared_caps))
    }

    /**
     * Gives the first announcement the server holds, or null before any device has sent its hello.
     */
    private fun announced() = server.announced.values.firstOrNull()

    @Test
    fun sharedServiceSwitchesReachTheStandInAndSurviveARestart() {
        storeSession()
        val scenario = openSettings()
        // The indices follow the order of the switches on screen: 0 is the graph switch used
        // further down, 1 is files and 2 is network.
        rule.onAllNodes(isToggleable())[1].performClick() // files
        rule.waitUntil(10_000) { announced()?.get("files") == true }
        rule.onAllNodes(isToggleable())[2].performClick() // network
        rule.waitUntil(10_000) { announced()?.get("network") == true }
        scenario.close()
        // Clearing the map means the waits below pass only on a fresh hello from the relaunched
        // app that still carries both switches.
        server.announced.clear()
        openSettings()
        rule.waitUntil(10_000) { announced()?.get("files") == true && announced()?.get("network") == true }
        rule.onAllNodes(isToggleable())[1].assertIsOn()
    }

    /** The colour of the screen's background, drawn. */
    private fun background(scenario: androidx.test.core.app.ActivityScenario<MainActivity>): Int {
        rule.waitForIdle()
        var pixel = 0
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Samples the horizontal middle, five pixels above the bottom edge; on a 480 by 800
            // view that is pixel (240, 795).
            pixel = bitmap.getPixel(view.width / 2, view.height - 5)
        }
        return pixel
    }

    @Test
    fun darkAndLightThemesChangeTheColours() {
        storeSession()
        val scenario = openSettings()
        rule.onAllNodes(isSelectable())[1].performClick() // dark
        val dark = background(scenario)
        rule.onAllNodes(isSelectable())[2].performClick() // light
        val light = background(scenario)
        // The thresholds lie on the far sides of middle grey, so a background that stayed the same
        // across both themes fails one of the two checks.
        assertTrue(android.graphics.Color.luminance(dark) < 0.2f)
        assertTrue(android.graphics.Color.luminance(light) > 0.8f)
        assertEquals("light", prefs.getString("theme", null))
    }

    @Test
    fun russianAppliesAfterTheRecreateAndSystemRestoresEnglish() {
        storeSession()
        openSettings()
        // Picking Russian recreates the activity, and the section heading then appears in Russian.
        rule.onAllNodes(isSelectable())[5].performClick() // ru
        waitFor("ОБЩИЕ СЛУЖБЫ") // the settings screen is still open after the recreate
        rule.onAllNodes(isSelectable())[3].performClick() // system
        // Choosing system brings back English because the Robolectric default locale is English.
        waitFor("SHARED SERVICES")
    }

    @Test
    fun networkGraphSettingShowsAndHidesTheGraph() {
        server.addPeer("z", "Zed", "Linux", true, desktopFiles)
        storeSession()
        openSettings()
        rule.onAllNodes(isToggleable())[0].performClick() // graph on
        rule.onNodeWithText("Back").performClick()
        waitFor("Zed")
        // Graph nodes are described by operating system: android for this device and Linux for
        // Zed.
        rule.onNodeWithContentDescription("android").assertExists() // this device
        // The whole rectangle is kept, so the wait below ends on any change of position or size of
        // the peer's node.
        val start = rule.onNodeWithContentDescription("Linux").fetchSemanticsNode().boundsInRoot
        rule.waitUntil(5_000) { rule.onNodeWithContentDescription("Linux").fetchSemanticsNode().boundsInRoot != start } // the peer moves
        rule.onNodeWithText(str(R.string.settings_title)).performClick()
        rule.onAllNodes(isToggleable())[0].performClick() // graph off
        rule.onNodeWithText("Back").performClick()
        waitFor(str(R.string.ws_devices))
        rule.onNodeWithContentDescription("android").assertDoesNotExist()
    }

    @Test
    fun offeredUpdateDownloadsTheApkAndStartsTheInstaller() {
        // The generator is seeded, so the same 70,000 bytes come on every run and can be compared
        // with the downloaded file.
        val apk = Random(3).nextBytes(70_000)
        server.updateApk = File(tmp.root, "new.apk").apply { writeBytes(apk) }.toPath()
        // The version is one above the app's own version code, so a newer version is on offer.
        server.updateVersion = BuildConfig.VERSION_CODE + 1
        storeSession()
        launch()
        waitFor(str(R.string.upd_available))
        rule.onNodeWithText(str(R.string.upd_install)).performClick()
        waitGone(str(R.string.upd_available))
        // Robolectric records the activities started through the application; this takes the next
        // one, which should be the installer intent.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("content", started.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", started.type)
        val file = File(app.cacheDir, "updates/update.apk")
        // The URI must come from the app's FileProvider authority for cache/updates/update.apk,
        // which is where the download is saved.
        assertEquals(FileProvider.getUriForFile(app, "net.sytenex.app.fileprovider", file), started.data)
        assertArrayEquals(apk, file.readBytes())
    }

    @Test
    fun notNowHidesTheDialogAndNoNewerVersionShowsNothing() {
        server.updateApk = File(tmp.root, "new.apk").apply { writeBytes(byteArrayOf(1)) }.toPath()
        server.updateVersion = BuildConfig.VERSION_CODE + 1
        storeSession()
        val scenario = launch()
        waitFor(str(R.string.upd_available))
        rule.onNodeWithText(str(R.string.upd_not_now)).performClick()
        waitGone(str(R.string.upd_available))
        scenario.close()
        // This equals the app's version code, so nothing newer is on offer after the relaunch.
        server.updateVersion = BuildConfig.VERSION_CODE
        launch()
        waitFor(str(R.string.ws_connected), substring = true)
        rule.onNodeWithText(str(R.string.upd_available)).assertDoesNotExist()
    }
}
