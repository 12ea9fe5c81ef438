/*
 * Describes one resource type: its key, label, icon, local/remote availability and singleton flag.
 */
package net.sytenex.app.core

data class ResourceDefinition(
    val type: String,
    val displayName: String,
    val iconPath: String,
    val isLocal: Boolean,
    val isRemote: Boolean,
    val isSingleton: Boolean = false
)
