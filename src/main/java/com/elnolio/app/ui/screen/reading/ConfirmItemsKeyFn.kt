/*
 * Turns an item key function into an index-based one through items[index].
 */
package com.elnolio.app.ui.screen.reading

private class ConfirmItemsKeyFn(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
