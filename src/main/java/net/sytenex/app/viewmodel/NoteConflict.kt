/*
 * Pairs a note name with local and remote text and times.
 */
package net.sytenex.app.viewmodel

data class NoteConflict(
    val noteName: String,
    val localText: String,
    val remoteText: String,
    val localMs: Long,
    val remoteMs: Long
)
