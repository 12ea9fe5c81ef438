/*
 * Holds one chat message's identifiers, author, timestamp string and text.
 */
package net.sytenex.app.viewmodel

data class ChatMessage(
    val resourceId: String,
    val peerId: String,
    val authorName: String,
    val timestampUtc: String,
    val text: String
)
