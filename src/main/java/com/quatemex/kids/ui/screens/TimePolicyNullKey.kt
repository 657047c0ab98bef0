package com.quatemex.kids.ui.screens

// Default content type for lazy list items: always null.
object TimePolicyNullKey : Function1<Any?, Any?> {
    /**
     * The argument is ignored, so every item maps to the same value.
     */
    override fun invoke(item: Any?): Any? = null
}
