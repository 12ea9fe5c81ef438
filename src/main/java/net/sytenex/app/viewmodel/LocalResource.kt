/*
 * Describes one local resource by id, name and type, with optional string properties, and is
 * active by default.
 */
package net.sytenex.app.viewmodel

data class LocalResource(
    val id: String,
    val name: String,
    val resource_type: String,
    val properties: Map<String, String> = emptyMap(),
    val is_active: Boolean = true
)
