/*
 * Returns the key function's result for the item at a given list index.
 */
package net.sytenex.app.pages.resources

import net.sytenex.app.viewmodel.ProcessInfoData

class ProcessItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<ProcessInfoData>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
