/*
 * Walks the sign-in wizard and session restore against the server. Tests open the form, type into
 * fields found by their label text, and wait for the next step or an error. Some tests set up
 * state before launch, such as stopping the server, storing a token or pointing the app at a port
 * that never answers. They then check the preferences or the server's sessions.
 */
package net.sytenex.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.net.ServerSocket
import java.nio.file.Path
import standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class SignInTest : AppTest() {
    private fun openSignInForm() {
        waitFor(str(R.string.wiz_get_started))
        rule.onNodeWithText(str(R.string.wiz_get_started)).performClick()
    }

    /**
     * performTextInput appends, so this expects empty fields; the error test later types only the
     * password.
     */
    private fun typeAndContinue(email: String, password: String) {
        rule.onNodeWithText(str(R.string.wiz_login)).performTextInput(email)
        rule.onNodeWithText(str(R.string.wiz_password)).performTextInput(password)
        rule.onNodeWithText(str(R.string.wiz_continue)).performClick()
    }

    @Test
    fun signInNamesTheDeviceOpensTheWorkspaceAndSurvivesARestart() {
        val scenario = launch()
        openSignInForm()
        // The test expects the accounts file to accept this pair; checkPassword compares the
        // SHA-256 of the password.
        typeAndContinue("bob@example.com", "bob-secret")
        waitFor(str(R.string.wiz_name_device))
        rule.onNodeWithText("robolectric").assertIsDisplayed() // Build.MODEL, the suggested name
        // The field is cleared first, since typing would otherwise append to the suggested name.
        rule.onNodeWithText(str(R.string.wiz_device_name)).performTextClearance()
        rule.onNodeWithText(str(R.string.wiz_device_name)).performTextInput("Bob's phone")
        rule.onNodeWithText(str(R.string.wiz_open_workspace)).performClick()
        waitFor(str(R.string.ws_log_out))
        rule.onNodeWithText("bob@example.com").assertIsDisplayed()
        rule.waitUntil(10_000) { server.announced.values.any { it["device"] == "Bob's phone" } }

        // After the restart the app must sign in again from its stored token and announce the same
        // device name, so the old announcements are cleared first.
        scenario.close()
        server.announced.clear()
        launch()
        waitFor(str(R.string.ws_log_out))
        rule.onNodeWithText("bob@example.com").assertIsDisplayed()
        rule.waitUntil(10_000) { server.announced.values.any { it["device"] == "Bob's phone" } }
    }

    @Test
    fun emptyFieldAndWrongPasswordShowTheErrorAndStay() {
        launch()
        openSignInForm()
        typeAndContinue("alice@example.com", "")
        waitFor("Enter your e-mail and password")
        rule.onNodeWithText(str(R.string.wiz_password)).performTextInput("wrong")
        rule.onNodeWithText(str(R.string.wiz_continue)).performClick()
        // This is the same text as the server's 401 reply for a failed password check.
        waitFor("Wrong e-mail or password")
        rule.onNodeWithText(str(R.string.wiz_continue)).assertIsDisplayed()
        assertNull(prefs.getString("token", null))
    }

    @Test
    fun unreachableServerAtSignInShowsTheError() {
        server.stop()
        launch()
        openSignInForm()
        typeAndContinue("alice@example.com", "alice-secret")
        waitFor(str(R.string.ws_cannot_reach))
        rule.onNodeWithText(str(R.string.wiz_continue)).assertIsDisplayed()
    }

    @Test
    fun guestSignIn() {
        launch()
        openSignInForm()
        // A guest account is named guest- plus six hex digits from three random bytes, so only the
        // prefix is matched.
        rule.onNodeWithText(str(R.string.wiz_continue_guest)).performClick()
        waitFor(str(R.string.wiz_open_workspace))
        rule.onNodeWithText(str(R.string.wiz_open_workspace)).performClick()
        waitFor("guest-", substring = true)
    }

    @Test
    fun connectingScreenShowsWhileBusyAndCancelReturnsToTheForm() {
        // This opens a socket on a free port that never accepts or answers. The operating system
        // queues the connection, so the sign-in request just waits for a reply.
        ServerSocket(0).use { silent ->
            prefs.edit().putString("server", "http://localhost:${silent.localPort}").commit()
            launch()
            openSignInForm()
            typeAndContinue("alice@example.com", "alice-secret")
            waitFor("Authenticating...")
            rule.onNodeWithText("Cancel").performClick()
            // well before the sign-in's own 10 s read timeout
            rule.waitUntil(3_000) { rule.onAllNodesWithText(str(R.string.wiz_continue)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun rejectedStoredTokenShowsTheWizardWithSessionExpired() {
        // The server never issued this token, so its session check fails with Session expired.
        prefs.edit().putString("token", "old").putString("account", "alice@example.com").commit()
        launch()
        waitFor(str(R.string.err_session_expired))
        rule.onNodeWithText(str(R.string.wiz_get_started)).assertIsDisplayed()
        assertNull(prefs.getString("token", null))
    }

    @Test
    fun unreachableServerShowsRestoreFailedAndTryAgainOpensTheWorkspace() {
        storeSession()
        // The port is kept so that a new server can take the same HTTP address. Its relay, on port
        // 0, gets a new free port, which the session reply announces.
        val port = server.httpPort()
        server.stop()
        launch()
        waitFor(str(R.string.ws_still_signed_in_as, "alice@example.com"))
        rule.onNodeWithText(str(R.string.ws_cannot_reach)).assertIsDisplayed()
        server = StandInServer(port, 0, Path.of("stubs/accounts.txt"), "test-region")
        // The session is stored again because the new server starts with an empty sessions map.
        storeSession()
        rule.onNodeWithText(str(R.string.ws_try_again)).performClick()
        waitFor(str(R.string.ws_log_out))
    }

    @Test
    fun forgettingTheSessionOpensTheWizard() {
        storeSession()
        // With the server down, restoring fails and the screen offers signing in elsewhere, which
        // must drop the token.
        server.stop()
        launch()
        waitFor(str(R.string.ws_sign_in_elsewhere))
        rule.onNodeWithText(str(R.string.ws_sign_in_elsewhere)).performClick()
        waitFor(str(R.string.wiz_get_started))
        assertNull(prefs.getString("token", null))
    }

    @Test
    fun logOutEndsTheSessionAndShowsTheWizard() {
        storeSession("live")
        launch()
        waitFor(str(R.string.ws_log_out))
        rule.onNodeWithText(str(R.string.ws_log_out)).performClick()
        waitFor(str(R.string.wiz_get_started))
        // Logging out must reach the server, whose /logout removes the bearer token from its
        // sessions.
        rule.waitUntil(10_000) { !server.sessions.containsKey("live") }
        assertNull(prefs.getString("token", null))
        // The device name is kept across log-out, while the account entry is removed.
        assertEquals("Pixel", prefs.getString("device_name", null))
        assertFalse(prefs.contains("account"))
    }
}
