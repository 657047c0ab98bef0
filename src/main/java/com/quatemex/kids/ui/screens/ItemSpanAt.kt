/*
 * Turns a per-item grid span function into index form by passing the scope and items[index]
 * through. An index outside items throws IndexOutOfBoundsException.
 */
package com.quatemex.kids.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAt(
    private val span: (
        LazyGridItemSpanScope,
        Any?
    ) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(
        scope,
        items[index]
    )
}
