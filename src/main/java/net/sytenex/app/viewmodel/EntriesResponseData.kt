/*
 * Pairs a request id with the directory entries listed at one path of one resource.
 */
package net.sytenex.app.viewmodel

data class EntriesResponseData(
    val requestId: String,
    val resourceId: String,
    val path: String,
    val entries: List<NodeFileEntry>
)
