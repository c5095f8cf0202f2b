package com.pelneza.app.ui.screens

/**
 * Returns null for every item, so all rows share one content type.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
