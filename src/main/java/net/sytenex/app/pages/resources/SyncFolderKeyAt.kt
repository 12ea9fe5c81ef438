package net.sytenex.app.pages.resources

import net.sytenex.app.core.SyncDiffItem

/** Per-index key function: returns the key of the item at the given index. */
class SyncFolderKeyAt(
    private val key: (SyncDiffItem) -> Any,
    private val items: List<SyncDiffItem>
) : (Int) -> Any {
    /**
     * The index must lie within the items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
