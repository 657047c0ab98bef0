/*
 * Maps a list index to that item's key through the given function.
 */
package com.quatemex.kids.ui.screens

class TimePolicyKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
