/*
 * With nothing stored, the app is expected to open on the wizard's welcome step with its
 * get-started button.
 */
package net.sytenex.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startsOnTheWizardWithNoStoredSession() {
        launch()
        waitFor(str(R.string.wiz_welcome))
        rule.onNodeWithText(str(R.string.wiz_get_started)).assertIsDisplayed()
    }
}
