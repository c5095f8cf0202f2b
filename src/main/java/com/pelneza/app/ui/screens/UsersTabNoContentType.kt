/*
 * Returns null for every item, giving all items no content type.
 */
package com.pelneza.app.ui.screens

internal object UsersTabNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
