/*
 * Turns an item-level contentType function into the index-based form that lazy lists take, by
 * first looking up items[index].
 */
package com.elnolio.app.ui.screen.reading

/** 按下标取列表项，交给 contentType。 */
internal class PickerItemsContentTypeFn(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
