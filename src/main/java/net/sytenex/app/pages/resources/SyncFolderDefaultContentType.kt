package net.sytenex.app.pages.resources

/** Default content type for list items: every item gets a null content type. */
object SyncFolderDefaultContentType : (Any?) -> Any? {
    /**
     * The index is ignored, so every item shares the same null content type.
     */
    override fun invoke(index: Any?): Any? = null
}
