/*
 * Immutable snapshot of login progress, any login error, account details, premium and token flags,
 * and the current auth phase.
 */
package net.sytenex.app.viewmodel

data class AuthState(
    val isLoggedIn: Boolean = false,
    val isAuthenticating: Boolean = false,
    val loginError: String? = null,
    val accountName: String? = null,
    val hasToken: Boolean = false,
    val isPremium: Boolean = false,
    val phase: AuthPhase = AuthPhase.Checking
)
