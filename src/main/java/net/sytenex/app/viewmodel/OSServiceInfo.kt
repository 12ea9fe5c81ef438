package net.sytenex.app.viewmodel

/**
 * Status and start type stay raw strings, with no enum mapping.
 */
data class OSServiceInfo(
    val name: String,
    val displayName: String,
    val status: String,
    val startType: String
)
