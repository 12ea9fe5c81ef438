/*
 * Pairs a note's content hash with its last-modified time.
 */
package net.sytenex.app.core

data class NoteMeta(val hash: String, val lastModifiedMs: Long)
