/*
 * Exercises the file browser, transfers and share intake against a desktop peer whose folder holds
 * a text file with a space in its name, a 100000-byte random file, a nested folder and an empty
 * one. Navigation tests scroll the lazy listing to an entry before clicking it, and transfer tests
 * answer the system picker through Robolectric's shadow activity, then compare bytes on the peer's
 * disk or in the saved file. Share tests cover a share that arrives before sign-in and must
 * survive until a session opens, and one that arrives while running and can be cancelled.
 */
package net.sytenex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import net.sytenex.app.viewmodel.AuthViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FilesTest : AppTest() {
    /**
     * Seed 7 gives the same bytes on every run.
     */
    private val big = Random(7).nextBytes(100_000) // more than three chunks

    private fun openFiles(): ActivityScenario<MainActivity> {
        write("a b.txt", "hello".toByteArray())
        write("big.bin", big)
        write("docs/inner/deep.txt", "deep".toByteArray())
        Files.createDirectories(desktopFiles.resolve("empty"))
        desktopPeer()
        storeSession()
        val scenario = launch()
        waitFor("Workstation")
        rule.onNodeWithText("Workstation").performClick()
        rule.onNodeWithText(str(R.string.svc_files)).performClick()
        // The listing has loaded once its first entry shows.
        waitFor("a b.txt")
        return scenario
    }

    /** Scrolls the listing to [name]; fails while there is no such entry. */
    private fun scrollTo(name: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))

    /**
     * Retries until the entry exists, as the listing may still be loading or refreshing, then
     * scrolls its clickable row into view.
     */
    private fun showEntry(name: String) {
        waitUntil { runCatching { scrollTo(name) }.isSuccess }
        rule.onNode(hasText(name) and hasClickAction()).performScrollTo()
    }

    /** Answers the picker that the app started last with [uri]. */
    private fun answerPicker(scenario: ActivityScenario<MainActivity>, expectedAction: String, uri: Uri) {
        // Waiting for idle first lets the click's activity start reach the shadow before it is
        // read.
        rule.waitForIdle()
        scenario.onActivity {
            // The last intent started for a result is checked and answered with RESULT_OK and the
            // URI as data, as the picker would.
            val started = shadowOf(it).nextStartedActivityForResult
            assertTrue(started.intent.action == expectedAction)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test
    fun listOpenBackAndRefresh() {
        val scenario = openFiles()
        rule.onNodeWithText("a b.txt").assertIsDisplayed()
        showEntry("empty")
        rule.onNodeWithText("empty").performClick()
        waitFor("Directory is empty.")
        // Back inside a subfolder returns to its parent listing.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        showEntry("docs")
        rule.onNodeWithText("docs").performClick()
        waitFor("inner")
        rule.onNodeWithText("/docs").assertIsDisplayed()
        rule.onNodeWithText(str(R.string.wiz_back)).performClick()
        showEntry("big.bin")
        rule.onNodeWithText("/").assertIsDisplayed()
        write("new.txt", byteArrayOf(1))
        // A file written after the listing loaded shows only after Refresh.
        rule.onNodeWithContentDescription("Refresh").performClick()
        showEntry("new.txt")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } // at the top: leaves the page
        waitFor(str(R.string.svc_registry))
    }

    @Test
    fun newFolder() {
        openFiles()
        rule.onNodeWithContentDescription("New folder").performClick()
        rule.onNodeWithText("Folder Name").performTextInput("made here")
        rule.onNodeWithText("Create").performClick()
        showEntry("made here")
        assertTrue(Files.isDirectory(desktopFiles.resolve("made here")))
    }

    @Test
    fun deleteAFolderWithItsContents() {
        openFiles()
        showEntry("docs")
        // The row's delete control is its one clickable child.
        rule.onNode(hasText("docs") and hasClickAction()).onChildren().filterToOne(hasClickAction()).performClick()
        // The folder counts as gone once scrolling to it fails.
        rule.waitUntil(15_000) { runCatching { scrollTo("docs") }.isFailure }
        assertFalse(Files.exists(desktopFiles.resolve("docs")))
    }

    @Test
    fun downloadAFileOfSeveralChunks() {
        val scenario = openFiles()
        val target = File(tmp.root, "saved.bin")
        showEntry("big.bin")
        rule.onNodeWithText("big.bin").performClick()
        answerPicker(scenario, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(target))
        // Waits for the full length before comparing the bytes.
        rule.waitUntil(15_000) { target.length() == big.size.toLong() }
        assertArrayEquals(big, target.readBytes())
        waitUntil { // the saved file is closed and the transfer ends complete
            var complete = false
            // single() requires exactly one transfer to exist.
            scenario.onActivity { complete = ViewModelProvider(it)[AuthViewModel::class.java].node.value.transfers.values.single().isComplete }
            complete
        }
    }

    @Test
    fun uploadIntoTheFolderShown() {
        val scenario = openFiles()
        showEntry("docs")
        rule.onNodeWithText("docs").performClick()
        waitFor("inner")
        val picked = File(tmp.root, "photo 1.jpg").apply { writeBytes(big) }
        rule.onNodeWithContentDescription("Upload").performClick()
        answerPicker(scenario, Intent.ACTION_GET_CONTENT, Uri.fromFile(picked))
        showEntry("photo 1.jpg")
        // The upload lands in docs, the folder shown when Upload was pressed, under the picked
        // file's name.
        assertArrayEquals(big, Files.readAllBytes(desktopFiles.resolve("docs/photo 1.jpg")))
    }

    @Test
    fun shareBeforeSignInIsKeptThenSentToAPeer() {
        desktopPeer()
        val shared = File(tmp.root, "shared.txt").apply { writeText("from another app") }
        val intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
        // Closing at once leaves the share stashed in preferences; the next launch restores the
        // stored session and queues it.
        launch(intent).close() // no session: stashed
        storeSession()
        launch()
        waitFor(str(R.string.share_pick_device, 1))
        rule.onNodeWithText("Workstation").performClick()
        rule.onNodeWithText(str(R.string.share_send_here)).performClick()
        waitFor(str(R.string.share_sending_one))
        // 16 is the byte length of "from another app".
        rule.waitUntil(15_000) { Files.exists(desktopFiles.resolve("shared.txt")) && Files.size(desktopFiles.resolve("shared.txt")) == 16L }
        rule.onNodeWithText(str(R.string.wiz_back)).performClick()
        waitFor(str(R.string.ws_devices))
        // Going back after the send also removes the share prompt.
        waitGone(str(R.string.share_pick_device, 1))
    }

    @Test
    fun shareWhileRunningIsQueuedAndCanBeCleared() {
        storeSession()
        val scenario = launch()
        waitFor(str(R.string.ws_devices))
        // These URIs are never opened here; only their count of 2 is checked before cancelling.
        val uris = arrayListOf(Uri.parse("content://x/1"), Uri.parse("content://x/2"))
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // Delivers the share to the running activity through onNewIntent instead of a new launch.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        waitFor(str(R.string.share_pick_device, 2))
        rule.onNodeWithText(str(R.string.common_cancel)).performClick()
        waitGone(str(R.string.share_pick_device, 2))
    }
}
