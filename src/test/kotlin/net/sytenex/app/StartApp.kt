/*
 * Launches MainActivity through ActivityScenario and lets it settle. It then reads the semantics
 * tree and draws the decor view, both from the same settled state.
 */
package net.sytenex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's launcher (not part of `mvn test`): Robolectric hosts MainActivity, then the
 * texts on screen are printed and a screenshot is saved to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    /**
     * The rule is empty because ActivityScenario, not the rule, starts the activity.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Twenty rounds of idling plus 100 ms sleeps give at least two seconds of wall time for
        // background work to reach the screen.
        repeat(20) { rule.waitForIdle(); Thread.sleep(100) }
        // Walks depth first, taking a node's own texts and then its children's in order; the
        // unmerged tree keeps each text as its own node.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        println("On screen: " + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
            // Quality 100 is only a hint, which PNG ignores because it is lossless.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        }
    }
}
