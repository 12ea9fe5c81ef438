package net.sytenex.app.viewmodel

/**
 * One key's listing: the names of its child keys plus its own values.
 */
data class RegistryResponseData(
    val path: String,
    val subkeys: List<String>,
    val values: List<RegistryValueInfo>
)
