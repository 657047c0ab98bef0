/*
 * A key function that ignores its item and always returns null.
 */
package com.quatemex.kids.ui.screens

private class ChildHomeNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
