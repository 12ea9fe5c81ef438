/*
 * Base for Robolectric UI tests: before each test it resets the lifecycle's cached view-model
 * factory, starts a StandInServer and points the app's server preference at it; after each test it
 * closes every launched activity, stops NativeNode and then the server. Helpers wait on Compose
 * text with a 15-second limit and seed a stored session or a desktop peer whose files live in a
 * temporary folder.
 */
package net.sytenex.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import java.nio.file.Path
import net.sytenex.app.core.Locales
import net.sytenex.app.core.NativeNode
import standin.StandInServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the stand-in in-process and points the app at it; each test launches MainActivity itself. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    lateinit var server: StandInServer
    lateinit var desktopFiles: Path

    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences(Locales.PREFS, 0)

    @Before
    fun startStandIn() {
        // the host's part: lifecycle keeps the first test's Application in a static factory
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server = StandInServer(0, 0, Path.of("stubs/accounts.txt"), "test-region")
        desktopFiles = tmp.newFolder("desktop").toPath()
        // The graph is turned off before launch, and commit() makes both values ready before
        // MainActivity reads them.
        prefs.edit().putString("server", "http://localhost:${server.httpPort()}").putBoolean("graph", false).commit()
    }

    @After
    fun stopStandIn() {
        // Activities close before the node and the server stop.
        scenarios.forEach { it.close() }
        NativeNode.stop()
        server.stop()
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun waitFor(text: String, substring: Boolean = false) =
        waitUntil { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [condition]; on the timeout, prints the texts on screen. */
    fun waitUntil(condition: () -> Boolean) = try {
        // Fifteen seconds, shared with waitGone.
        rule.waitUntil(15_000, condition)
    } catch (e: Throwable) {
        // Walks the unmerged semantics tree depth first, collecting every Text value, so the
        // failure output lists what was visible.
        fun texts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        println("On screen at the timeout: " + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
        // Rethrowing keeps the original timeout as the test's failure.
        throw e
    }

    /**
     * Unlike waitUntil, a timeout here throws without printing the screen.
     */
    fun waitGone(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** A stored session of alice's, as an earlier sign-in leaves it. */
    fun storeSession(token: String = "stored-token") {
        // Registers the token with the server and writes the same keys enterWorkspace stores, so a
        // launch restores the session through checkStoredToken.
        server.sessions[token] = "alice@example.com"
        prefs.edit().putString("token", token).putString("account", "alice@example.com").putString("device_name", "Pixel").commit()
    }

    /**
     * Adds the peer the tests open by the name Workstation and look up as desktop, backed by
     * desktopFiles.
     */
    fun desktopPeer(): StandInServer.Peer = server.addPeer("desktop", "Workstation", "Linux", true, desktopFiles)

    fun write(path: String, bytes: ByteArray): Path =
        desktopFiles.resolve(path).also { Files.createDirectories(it.parent); Files.write(it, bytes) }
}
