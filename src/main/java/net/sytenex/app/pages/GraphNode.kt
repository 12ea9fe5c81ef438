/*
 * Graph vertex: position and velocity are mutable; all other fields are fixed.
 */
package net.sytenex.app.pages

import androidx.compose.ui.geometry.Offset

data class GraphNode(
    val id: String,
    val name: String,
    val os: String,
    var position: Offset,
    var velocity: Offset = Offset.Zero,
    val isOnline: Boolean = true
)
