/*
 * Adapts an item-based content type function to lookup by list index.
 */
package com.quatemex.kids.ui.screens

class TimePolicyContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
