/*
 * Maps an index to key(items[index]). An out-of-range index throws IndexOutOfBoundsException.
 */
package com.quatemex.kids.ui.screens

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
