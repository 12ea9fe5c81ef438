/*
 * Holds display preferences: theme, network graph visibility and language, defaulting to "system",
 * true and "system".
 */
package net.sytenex.app.viewmodel

data class AppSettings(
    val theme: String = "system",
    val showNetworkGraph: Boolean = true,
    val language: String = "system"
)
