package com.pelneza.app.ui.screens

/**
 * Returns null for every item, so item identity falls back to list position.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
