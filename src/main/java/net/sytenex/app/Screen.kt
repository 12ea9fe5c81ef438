/*
 * Closed set of navigation destinations. The data-class cases carry the identifiers their screen
 * needs.
 */
package net.sytenex.app

sealed class Screen {
    object Dashboard : Screen()
    data class PeerInspector(val peerId: String) : Screen()
    object Settings : Screen()
    object ResourceAddSelector : Screen()
    /**
     * existingResourceId may be null, but defaultType must always be given.
     */
    data class ResourceEditor(val existingResourceId: String?, val defaultType: String) : Screen()
    data class ResourceView(val peerId: String?, val resourceType: String, val resourceId: String, val resourceName: String) : Screen()
}
