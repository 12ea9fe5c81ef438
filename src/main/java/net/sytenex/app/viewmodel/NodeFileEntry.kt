/*
 * One directory listing entry: its name, size in bytes, and whether it is a directory.
 */
package net.sytenex.app.viewmodel

data class NodeFileEntry(
    val name: String,
    val sizeBytes: Long,
    val isDirectory: Boolean
)
